/*
 * Pins FileUtil's byte-size formatting and its search for an unused file name.
 */
package com.torlalia.unzipfiles.util

import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File
import java.nio.file.Files

class FileUtilTest {
    @Test
    fun sizesInDecimalAndBinaryUnits() {
        assertEquals("999 B", FileUtil.humanReadableByteCount(999, true))
        // 1500 / 1000 = 1.5 in decimal units; the binary case below gives 1536 / 1024 = 1.5.
        assertEquals("1.5 kB", FileUtil.humanReadableByteCount(1500, true))
        assertEquals("1.5 KiB", FileUtil.humanReadableByteCount(1536, false))
        assertEquals("2.0 GB", FileUtil.humanReadableByteCount(2_000_000_000, true))
    }

    @Test
    fun newNameSkipsTakenNames() {
        val dir = Files.createTempDirectory("names").toFile()
        assertEquals("a", FileUtil.getNewFileName(dir, "a", ".zip"))
        File(dir, "a.zip").createNewFile()
        File(dir, "a (2).zip").createNewFile()
        // a.zip and a (2).zip are taken, so the count reaches 3; with no extension, plain a is
        // free.
        assertEquals("a (3)", FileUtil.getNewFileName(dir, "a", ".zip"))
        assertEquals("a", FileUtil.getNewFileName(dir, "a", ""))
    }
}
