/*
 * Confirmation dialog that deletes the selected files and folders. initLayout shows the count and
 * a comma-separated list of names. The confirm button starts DeleteFilesTask, which removes each
 * entry in the background, deleting folders recursively. The task's boolean result becomes a toast
 * and a dismiss, and only on success a DeletedCallback carrying the original list.
 */
package com.torlalia.unzipfiles.dialog

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.torlalia.unzipfiles.R
import com.torlalia.unzipfiles.browser.FileAdapter
import java.io.File

class DeleteDialog(context: Context, private val files: ArrayList<FileAdapter.SelectableFile>,
                   private val listener: DeletedCallback?)
    : Base(context) {
    private var mTask: DeleteFilesTask? = null

    override fun initLayout() {
        setContentView(R.layout.dialog_delete)
        // Base applies these same window settings again after initLayout returns, so the final
        // window state is unchanged.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        with (findViewById<TextView>(R.id.tvFileCount)) {
            text = files.size.toString()
        }
        // For two files named a.txt and b, this gives "a.txt, b".
        val names = files.joinToString(separator = ", ") { it.name }
        with (findViewById<TextView>(R.id.tvConfirmMsg)) {
            text = context.getString(R.string.delete_files_confirm, files.size, names)
        }
        with (findViewById<Button>(R.id.btnCancel)) {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    mTask?.cancel(true)
                    dismiss()
                }
            })
        }
        // btnExtract is this layout's confirm button, and pressing it deletes at once with no
        // further prompt.
        with (findViewById<Button>(R.id.btnExtract)) {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    mTask = DeleteFilesTask(object : DeleteCompleteListener {
                        override fun onSuccess() {
                            Toast.makeText(context, context.getString(R.string.delete_success, files.size), Toast.LENGTH_SHORT).show()
                            dismiss()
                            listener?.onFilesDeleted(files)
                        }

                        override fun onFail() {
                            Toast.makeText(context, context.getString(R.string.delete_fail), Toast.LENGTH_SHORT).show()
                            dismiss()
                        }
                    })
                    with (findViewById<Button>(R.id.btnExtract)) {
                        isEnabled = false
                        text = context.getString(R.string.please_wait)
                    }
                    // mTask is assigned just above, so the non-null assertion holds here.
                    mTask!!.execute(*files.toTypedArray())
                }
            })
        }
    }

    class DeleteFilesTask(private val callback: DeleteCompleteListener) : AsyncTask<File, Void, Boolean>() {
        override fun doInBackground(vararg args: File): Boolean {
            try {
                // Entries are removed in order, and the loop stops at the first failure, leaving
                // earlier entries deleted. Anything that is not a regular file, including a
                // missing path, goes to deleteDir.
                args.forEach {
                    if (it.isFile) {
                        if (!it.delete()) return false
                    } else {
                        if (!deleteDir(it)) {
                            return false
                        }
                    }
                }
                return true
            } catch (e: Throwable) {
                e.printStackTrace()
                return false
            }
        }

        override fun onPostExecute(result: Boolean) {
            if (result) {
                callback.onSuccess()
            } else {
                callback.onFail()
            }
        }

        /**
         * Depth-first: children are removed before the folder itself, because File.delete only
         * removes empty directories.
         */
        private fun deleteDir(dir: File): Boolean {
            if (dir.exists()) {
                for (f in dir.listFiles()!!) {
                    if (f.isDirectory) {
                        if (!deleteDir(f)) {
                            return false
                        }
                    } else {
                        if (!f.delete()) {
                            return false
                        }
                    }
                }
            }
            // For a path that does not exist, the loop is skipped and delete returns false, so the
            // whole task reports failure.
            return dir.delete()
        }
    }


    interface DeleteCompleteListener {
        fun onSuccess()

        fun onFail()
    }
}
