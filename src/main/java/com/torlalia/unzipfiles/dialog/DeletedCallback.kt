/*
 * Receives the list of files the delete dialog has removed from disk.
 */
package com.torlalia.unzipfiles.dialog

import com.torlalia.unzipfiles.browser.FileAdapter

interface DeletedCallback {
    fun onFilesDeleted(files: ArrayList<FileAdapter.SelectableFile>)
}
