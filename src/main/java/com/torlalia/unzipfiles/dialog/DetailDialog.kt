/*
 * Shows a details panel for a selection of files: a path, counts of folders and plain files, and a
 * total size. The size starts as a placeholder, and CalculateSizeTask sums it off the main thread,
 * walking folders recursively through dirSize, then writes the formatted total into the same
 * TextView.
 */
package com.torlalia.unzipfiles.dialog

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import com.torlalia.unzipfiles.R
import com.torlalia.unzipfiles.browser.FileAdapter.SelectableFile
import com.torlalia.unzipfiles.util.FileUtil

import java.io.File

class DetailDialog(context: Context, private var files: ArrayList<SelectableFile>) :
        Base(context) {
    override fun initLayout() {
        setContentView(R.layout.dialog_details)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        // Assumes the list is non-empty; only the first item's path is shown, even when several
        // are selected.
        findViewById<TextView>(R.id.tvPath).text = files[0].path
        findViewById<TextView>(R.id.tvFolder).text = files.count { it.isDirectory }.toString()
        findViewById<TextView>(R.id.tvFile).text = files.count { !it.isDirectory }.toString()
        findViewById<TextView>(R.id.tvSize).text = context.getString(R.string.calculating)
        CalculateSizeTask(files, findViewById<TextView>(R.id.tvSize)).execute()
        findViewById<Button>(R.id.btnOk).setOnClickListener { dismiss() }
    }

    /**
     * Holds the TextView so onPostExecute can replace the placeholder once the sum is known.
     */
    class CalculateSizeTask(private var files: ArrayList<SelectableFile>, private var tv: TextView) : AsyncTask<Void, Void, Long>() {
        override fun doInBackground(vararg params: Void?): Long {
            var size = 0L
            files.forEach {
                // A folder adds everything below it and a file adds its own length; e.g. a folder
                // with 100 and 200 byte files plus a 50 byte file gives 350.
                if (it.isDirectory)
                    size += dirSize(it)
                else
                    size += it.length()
            }
            return size
        }

        override fun onPostExecute(result: Long?) {
            // doInBackground always returns a Long, so the non-null assertion holds.
            tv.text = FileUtil.humanReadableByteCount(result!!, true)
            super.onPostExecute(result)
        }

        private fun dirSize(dir: File): Long {
            var result: Long = 0

            // A missing folder, or one whose listFiles returns null, adds 0 instead of failing.
            if (dir.exists()) {
                dir.listFiles()?.forEach {
                    if (it.isDirectory) {
                        result += dirSize(it) //Recursive call if it's a directory
                    } else {
                        result += it.length() //Sum the file size in bytes
                    }
                }
            }
            return result //return the file size
        }
    }
}
