/*
 * Dialog that extracts one or more selected archives into a new folder placed beside the first
 * file. The name field is pre-filled from FileUtil.getNewFileName, and the Extract button is
 * enabled only while the field holds text. Pressing Extract either rejects a folder that already
 * exists or starts an ExtractTask. That task creates the folder, unpacks every archive into it on
 * a background thread and reports back through ExtractCompleteListener on the UI thread. On
 * success the dialog counts the extraction, picks a follow-up activity from the stored preferences
 * and notifies CreatedCallback with the new folder.
 */
package com.torlalia.unzipfiles.dialog

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.torlalia.unzipfiles.R
import com.torlalia.unzipfiles.browser.FileAdapter
import com.torlalia.unzipfiles.util.FileUtil

import java.io.File

import org.rauschig.jarchivelib.ArchiverFactory

/**
 * files must not be empty, because files[0] supplies both the default name and the target folder's
 * parent; listener may be null.
 */
class ExtractDialog(context: Context,
                    private val files: ArrayList<FileAdapter.SelectableFile>,
                    private val listener: CreatedCallback?) : Base(context) {

    /**
     * Set only when extraction starts, so Cancel cancels a task only after Extract has been
     * pressed.
     */
    private var task: ExtractTask? = null
    private lateinit var sharedPreferences: SharedPreferences

    override fun initLayout() {
        setContentView(R.layout.dialog_extract)
        sharedPreferences = context.getSharedPreferences("ZIP_UNZIP_APP", Context.MODE_PRIVATE)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        findViewById<TextView>(R.id.tvFileCount).text = files.size.toString()
        findViewById<EditText>(R.id.txtFileName).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // A null or empty name disables Extract. The watcher is attached before setText
                // below, so the pre-filled name enables the button straight away.
                findViewById<Button>(R.id.btnExtract).isEnabled = !(s == null || s.toString() == "")
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable?) {}
        })
        findViewById<EditText>(R.id.txtFileName).setText(
            FileUtil.getNewFileName(files[0].parentFile,
                files[0].nameWithoutExtension, ""))
        findViewById<EditText>(R.id.txtFileName).selectAll()
        findViewById<Button>(R.id.btnCancel).setOnClickListener {
            if (task != null) {
                // cancel(true) interrupts the background thread, and AsyncTask then calls
                // onCancelled instead of onPostExecute, so neither callback runs.
                task!!.cancel(true)
            }
            dismiss()
        }
        findViewById<Button>(R.id.btnExtract).setOnClickListener {
            val parent = files[0].parent
            // The target path always uses the first file's directory, even when other selected
            // files live elsewhere.
            val sub = parent + "/" + findViewById<EditText>(R.id.txtFileName).text.toString()
            val folder = File(sub)
            // An existing folder aborts the operation without extracting anything, so no existing
            // content is overwritten.
            if (folder.exists()) {
                Toast.makeText(context, context.getString(R.string.folder_exists_msg, folder.name),
                    Toast.LENGTH_SHORT).show()
                dismiss()
            } else {
                task = ExtractTask(findViewById<EditText>(R.id.txtFileName).text.toString(),
                    object : ExtractCompleteListener {
                        override fun onSuccess(result: File) {
                            Toast.makeText(context, context.getString(R.string.extract_success,
                                result.path), Toast.LENGTH_SHORT).show()
                            dismiss()
                            // The counter goes up once per successful extraction, before the
                            // follow-up activity is chosen.
                            val count = sharedPreferences.getInt("countExtract", 0) + 1
                            sharedPreferences.edit().putInt("countExtract", count).apply()

                            // With is_ads 1, the rate prompt opens unless "rate" is true.
                            // Otherwise the first extraction (count 1) gets the rate prompt under
                            // the same condition, and from count 2 onward DialogOne opens after
                            // every extraction.
                            if (sharedPreferences.getInt("is_ads", 0) == 1) {
                                if (!sharedPreferences.getBoolean("rate", false)) {
                                    context.startActivity(Intent(context, DialogRate::class.java))
                                }
                            } else {
                                if (sharedPreferences.getInt("countExtract", 0) > 1) {
                                    context.startActivity(Intent(context, DialogOne::class.java))
                                } else {
                                    if (!sharedPreferences.getBoolean("rate", false)) {
                                        context.startActivity(Intent(context, DialogRate::class.java))
                                    }
                                }
                            }

                            listener?.onNewFileCreated(folder)
                        }

                        override fun onFail() {
                            Toast.makeText(context, context.getString(R.string.extract_fail),
                                Toast.LENGTH_SHORT).show()
                            dismiss()
                        }

                    })
                // Disabling the button and the field keeps a second task from starting while this
                // one runs.
                findViewById<Button>(R.id.btnExtract).isEnabled = false
                findViewById<Button>(R.id.btnExtract).text = context.getString(
                    R.string.please_wait)
                findViewById<EditText>(R.id.txtFileName).isEnabled = false
                // The list is spread into the task's vararg parameter, so doInBackground receives
                // every selected file.
                task!!.execute(*files.toTypedArray())
            }
        }
    }

    /**
     * A null result signals failure; any non-null result is the folder the archives were extracted
     * into.
     */
    class ExtractTask(private val fileName: String,
                      private val callback: ExtractCompleteListener) : AsyncTask<File, Void, File?>() {


        override fun doInBackground(vararg files: File?): File? {
            try {
                // Rebuilds the same path as the dialog; mkdir creates only the last directory
                // level, under the first file's existing parent.
                val f = File(files[0]!!.parent + "/" + fileName)
                f.mkdir()
                // An archiver is chosen for each file from that file's own type. The first
                // Throwable stops the loop and the whole result becomes null, while anything
                // already extracted stays on disk.
                for (file in files) {
                    val archiver = ArchiverFactory.createArchiver(file)
                    archiver.extract(file, f)
                }
                return f
            } catch (e: Throwable) {
                e.printStackTrace()
                return null
            }

        }

        /**
         * Runs on the main thread, so both callbacks can show toasts and dismiss the dialog.
         */
        override fun onPostExecute(result: File?) {
            if (result != null) {
                callback.onSuccess(result)
            } else {
                callback.onFail()
            }
        }
    }

    interface ExtractCompleteListener {

        fun onSuccess(result: File)

        fun onFail()
    }
}
