/*
 * Draws the rows of one folder and keeps each row's tick on its SelectableFile. The selection
 * therefore survives row recycling, and BrowserActivity reads it straight from files.
 */
package com.torlalia.unzipfiles.browser

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.TextView
import com.torlalia.unzipfiles.R
import java.io.File

/** The rows of a folder: each file's name, folders marked with "/", and a check box that selects it. */
class FileAdapter(context: Context, val files: List<SelectableFile>) :
        ArrayAdapter<FileAdapter.SelectableFile>(context, R.layout.item_file, files) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_file, parent, false)
        val file = files[position]
        view.findViewById<TextView>(R.id.tvFileName).text = if (file.isDirectory) file.name + "/" else file.name
        with(view.findViewById<CheckBox>(R.id.cbFileSelect)) {
            // A recycled row still has the previous file's listener. Clearing it first stops
            // isChecked from writing this file's state into that other file.
            setOnCheckedChangeListener(null)
            isChecked = file.selected
            setOnCheckedChangeListener { _, checked -> file.selected = checked }
        }
        return view
    }

    /**
     * A File that also carries the tick. It starts unticked.
     */
    class SelectableFile(path: String) : File(path) {
        var selected = false
    }
}
