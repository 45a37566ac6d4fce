/*
 * Reports total and available bytes of external storage and of the data directory. Each value is
 * read anew from StatFs on every access.
 */
package com.torlalia.unzipfiles.util

import android.os.Environment
import android.os.StatFs
import java.io.File

object StorageUtil {

    fun externalMemoryAvailable() = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED

    val totalExternalMemorySize: Long
        get() = totalSize(Environment.getExternalStorageDirectory())

    val availableExternalMemorySize: Long
        get() = availableSize(Environment.getExternalStorageDirectory())

    val totalInternalMemorySize: Long
        get() = totalSize(Environment.getDataDirectory())

    val availableInternalMemorySize: Long
        get() = availableSize(Environment.getDataDirectory())

    /**
     * Block count times block size, multiplied as Long: 1000 blocks of 4096 bytes give 4,096,000.
     */
    private fun totalSize(dir: File) = StatFs(dir.path).let { it.blockCountLong * it.blockSizeLong }

    /**
     * availableBlocks counts the blocks an app may use, which can be fewer than the free ones.
     */
    private fun availableSize(dir: File) = StatFs(dir.path).let { it.availableBlocksLong * it.blockSizeLong }
}
