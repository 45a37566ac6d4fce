/*
 * Notified with the archive file the compress dialog has just created.
 */
package com.torlalia.unzipfiles.dialog

import java.io.File

interface CreatedCallback {
    fun onNewFileCreated(file: File)
}
