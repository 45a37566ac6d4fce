/*
 * Dialog that packs the selected files into one archive placed next to the first file. initLayout
 * fills in the file count and a default name, and keeps the compress button enabled only while the
 * name is non-empty. On click it maps the chosen radio button to a format, a compression type and
 * an extension, then starts CompressTask to build the archive off the main thread. The task
 * reports through CompressCompleteListener. Success updates a counter in shared preferences, may
 * open a rating or follow-up screen, and passes the file to the CreatedCallback.
 */
package com.torlalia.unzipfiles.dialog

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.AsyncTask
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import com.torlalia.unzipfiles.R
import com.torlalia.unzipfiles.browser.FileAdapter
import com.torlalia.unzipfiles.util.FileUtil
import java.io.File
import java.io.IOException
import org.rauschig.jarchivelib.ArchiveFormat
import org.rauschig.jarchivelib.ArchiverFactory
import org.rauschig.jarchivelib.CompressionType

class CompressDialog(context: Context, private val files: ArrayList<FileAdapter.SelectableFile>,
                     private val listener: CreatedCallback?)
    : Base(context) {
    /**
     * Set only when compression starts, so the cancel button finds it null if the user cancels
     * before starting.
     */
    private var task: CompressTask? = null
    /**
     * Holds the countCompress, is_ads and rate keys that are read after each successful
     * compression.
     */
    private lateinit var sharedPreferences: SharedPreferences
    override fun initLayout() {
        setContentView(R.layout.dialog_compress)
        sharedPreferences = context.getSharedPreferences("ZIP_UNZIP_APP", Context.MODE_PRIVATE)
        with (findViewById<TextView>(R.id.tvFileCountMulti)) {
            text = files.size.toString()
        }
        // Registered before the default name is set below, so the button state also follows that
        // initial text.
        findViewById<EditText>(R.id.txtFileNameMulti).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                with (findViewById<Button>(R.id.btnCompressMulti)) {
                    isEnabled = !s.isNullOrEmpty()
                }
            }
        })
        // Needs at least one file, since both the default name and the output folder come from
        // files[0].
        with (findViewById<EditText>(R.id.txtFileNameMulti)) {
            setText(FileUtil.getNewFileName(files[0].parentFile, files[0].nameWithoutExtension, ".zip"))
        }
        with (findViewById<EditText>(R.id.txtFileNameMulti)) {
            selectAll()
        }
        with (findViewById<Button>(R.id.btnCancelMulti)) {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    task?.cancel(true)
                    dismiss()
                }
            })
        }
        findViewById<Button>(R.id.btnCompressMulti).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                var format = ArchiveFormat.ZIP
                var compressionType: CompressionType? = null
                var extension = ".zip"
                val radio = findViewById<RadioGroup>(R.id.radioCompressType)
                // If no listed radio button is checked, the ZIP defaults set above stay in force.
                when (radio.checkedRadioButtonId) {
                    R.id.rdTypeZip -> {
                        format = ArchiveFormat.ZIP
                        extension = ".zip"
                    }
                    R.id.rdTypeBz2 -> {
                        format = ArchiveFormat.TAR
                        compressionType = CompressionType.BZIP2
                        extension = ".tar.bz2"
                    }
                    R.id.rdTypeGz -> {
                        format = ArchiveFormat.TAR
                        compressionType = CompressionType.GZIP
                        extension = ".tar.gz"
                    }
                }
                // Disabling the button and the name field blocks a second start and any name edits
                // while the task runs.
                with(findViewById<Button>(R.id.btnCompressMulti)) {
                    isEnabled = false
                    text = context.getText(R.string.please_wait)
                }
                with(findViewById<EditText>(R.id.txtFileNameMulti)) {
                    isEnabled = false
                }
                // The extension is appended to the typed name: typing photos with the gzip option
                // gives photos.tar.gz in the first file's folder.
                val fileName = findViewById<EditText>(R.id.txtFileNameMulti).text.toString() + extension
                val path = files[0].parent + "/" + fileName
                // An existing target stops the dialog without writing anything, so the user must
                // reopen it to choose another name.
                if (File(path).exists()) {
                    Toast.makeText(context, context.getString(R.string.file_exists_msg, fileName), Toast.LENGTH_SHORT).show()
                    dismiss()
                } else {
                    val callback = object : CompressCompleteListener {
                        override fun onSuccess(file: File) {
                            Toast.makeText(context, context.getString(R.string.compress_success, file.path), Toast.LENGTH_SHORT).show()
                            dismiss()
                            // The counter is incremented before it is read back. The first success
                            // stores 1 and takes the rating branch; the second stores 2 and opens
                            // DialogOne.
                            val count = sharedPreferences.getInt("countCompress", 0)
                            sharedPreferences.edit().putInt("countCompress", (count + 1)).apply()
                            // Ask for a rating, or show the follow-up screen after later compressions
                            if (sharedPreferences.getInt("is_ads", 0) != 1) {
                                if (sharedPreferences.getInt("countCompress", 0) <= 1) {
                                    if (!sharedPreferences.getBoolean("rate", false)) {
                                        context.startActivity(
                                                Intent(
                                                        context,
                                                        DialogRate::class.java
                                                )
                                        )
                                    }
                                } else {
                                    context.startActivity(
                                            Intent(
                                                    context,
                                                    DialogOne::class.java
                                            )
                                    )
                                }
                            } else {
                                // When is_ads is 1 the counter is ignored, and the rating screen
                                // opens after every success until rate is true.
                                if (!sharedPreferences.getBoolean("rate", false)) {
                                    context.startActivity(
                                            Intent(
                                                    context,
                                                    DialogRate::class.java
                                            )
                                    )
                                }
                            }
                            // Called after the dialog is dismissed and any screen is started, so
                            // the caller hears about the new file last.
                            listener?.onNewFileCreated(file)
                        }

                        override fun onFail() {
                            Toast.makeText(context, context.getString(R.string.compress_fail), Toast.LENGTH_SHORT).show()
                            dismiss()
                        }
                    }
                    task = CompressTask(
                        format,
                        compressionType,
                        fileName,
                        callback
                    )
                    // All selected files are passed as sources. After cancel(true), AsyncTask
                    // skips onPostExecute, so neither callback fires.
                    task?.execute(*files.toTypedArray())
                }
            }
        })
    }

    /**
     * Background job that writes one archive from the given files and turns the outcome into a
     * success or failure callback on the main thread.
     */
    class CompressTask(private val archiveFormat: ArchiveFormat,
                       private val compressType: CompressionType?,
                       private val fileName: String,
                       private val callback: CompressCompleteListener) : AsyncTask<File, Void, File?>() {
        override fun doInBackground(vararg args: File): File? {
            // A null compression type gives a plain archiver, used for ZIP; otherwise the TAR
            // archiver is wrapped with BZIP2 or GZIP.
            val archiver = if (compressType == null) {
                ArchiverFactory.createArchiver(archiveFormat)
            } else {
                ArchiverFactory.createArchiver(archiveFormat, compressType)
            }
            return try {
                // The archive goes into the parent folder of the first source. An IOException
                // becomes a null result, which onPostExecute reports as a failure.
                archiver.create(fileName, args[0].parentFile, *args)
            } catch (e: IOException) {
                e.printStackTrace()
                null
            }
        }

        override fun onPostExecute(result: File?) {
            if (result != null) {
                callback.onSuccess(result)
            } else {
                callback.onFail()
            }
        }
    }

    /**
     * Link between CompressTask and the dialog; onSuccess receives the archive file that was
     * created.
     */
    interface CompressCompleteListener {
        fun onSuccess(file: File)

        fun onFail()
    }
}
