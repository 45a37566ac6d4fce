/*
 * Lists one folder at a time under the external storage root, one SelectableFile per entry, and
 * hands the ticked entries to a dialog. Every listing builds a new FileAdapter, so ticks never
 * carry over from one folder or refresh to the next. The dialogs that change files call back
 * through CreatedCallback or DeletedCallback. Both callbacks list the current folder again.
 */
package com.torlalia.unzipfiles.browser

import android.os.Bundle
import android.os.Environment
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.ListView
import com.torlalia.unzipfiles.R
import com.torlalia.unzipfiles.dialog.CompressDialog
import com.torlalia.unzipfiles.dialog.CreatedCallback
import com.torlalia.unzipfiles.dialog.DeleteDialog
import com.torlalia.unzipfiles.dialog.DeletedCallback
import com.torlalia.unzipfiles.dialog.DetailDialog
import com.torlalia.unzipfiles.dialog.ExtractDialog
import java.io.File

/**
 * Browses the storage from its root folder. The selected files and folders go to the Extract,
 * Compress, Delete and Details dialogs; after a change the folder is listed anew.
 */
class BrowserActivity : AppCompatActivity(), CreatedCallback, DeletedCallback {

    private lateinit var root: File
    /**
     * The folder listed now. show sets it, and Back and the refresh callbacks read it.
     */
    private lateinit var folder: File
    private lateinit var adapter: FileAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browser)
        // A tap on a row opens only folders. Files are picked with the row's check box instead.
        findViewById<ListView>(R.id.listFiles).setOnItemClickListener { _, _, position, _ ->
            val file = adapter.files[position]
            if (file.isDirectory) show(file)
        }
        // The dialogs that change files get this activity as their callback, so it can relist.
        // DetailDialog changes nothing and gets none.
        findViewById<Button>(R.id.btnExtractFiles).setOnClickListener { withSelection { ExtractDialog(this, it, this).show() } }
        findViewById<Button>(R.id.btnCompressFiles).setOnClickListener { withSelection { CompressDialog(this, it, this).show() } }
        findViewById<Button>(R.id.btnDeleteFiles).setOnClickListener { withSelection { DeleteDialog(this, it, this).show() } }
        findViewById<Button>(R.id.btnDetailFiles).setOnClickListener { withSelection { DetailDialog(this, it).show() } }
        root = Environment.getExternalStorageDirectory()
        show(root)
    }

    private fun show(dir: File) {
        folder = dir
        title = dir.path
        // listFiles gives null for a folder that can't be read, and orEmpty turns that into an
        // empty list. Names are compared in lowercase, so apple sorts before Zed.
        val files = dir.listFiles().orEmpty().sortedBy { it.name.lowercase() }.map { FileAdapter.SelectableFile(it.path) }
        adapter = FileAdapter(this, files)
        findViewById<ListView>(R.id.listFiles).adapter = adapter
    }

    /** The dialogs read the first file, so nothing opens while no row is selected. */
    private fun withSelection(open: (ArrayList<FileAdapter.SelectableFile>) -> Unit) {
        // The copy keeps list order, so the first ticked row in the listing is the first file the
        // dialog reads.
        val selected = ArrayList(adapter.files.filter { it.selected })
        if (selected.isNotEmpty()) open(selected)
    }

    override fun onNewFileCreated(file: File) = show(folder)

    override fun onFilesDeleted(files: ArrayList<FileAdapter.SelectableFile>) = show(folder)

    override fun onBackPressed() {
        // File equality compares paths, and the parentFile of root/sub has root's path. So Back
        // walks up to the root and only closes the screen there.
        if (folder == root) super.onBackPressed() else show(folder.parentFile!!)
    }
}
