/*
 * Formats byte sizes as text and picks free file names in a folder.
 */
package com.torlalia.unzipfiles.util

import java.io.File

object FileUtil {

    /**
     * A size with one decimal and its unit: units of 1000 ("kB", "MB", ...) with [si], else of 1024
     * ("KiB", "MiB", ...). Below one unit it is given in bytes, as "N B".
     */
    fun humanReadableByteCount(bytes: Long, si: Boolean): String {
        val unit = if (si) 1000 else 1024
        if (bytes < unit) return "$bytes B"
        var exp = 0
        var value = bytes.toDouble()
        // exp stops at 6, the length of the prefix string, so the index exp - 1 stays in range.
        // Example: 4,096,000 with si becomes 4096.0 after one division and 4.096 after two. So exp
        // is 2, the prefix is M and the text is 4.1 MB. Without si, 1536 gives 1.5 KiB.
        while (value >= unit && exp < 6) {
            value /= unit
            exp++
        }
        val prefix = (if (si) "kMGTPE" else "KMGTPE")[exp - 1] + if (si) "" else "i"
        return String.format("%.1f %sB", value, prefix)
    }

    /**
     * A name that is not yet taken in [dir]: [base] when base + [ext] is free, else base with the
     * first free number added, as "base (2)". The name is given without [ext].
     */
    fun getNewFileName(dir: File, base: String, ext: String): String {
        var name = base
        var number = 1
        // Numbering starts at 2. With a.zip taken, base a and ext .zip give a (2), then a (3) if
        // that is taken too.
        while (File(dir, name + ext).exists()) {
            number++
            name = "$base ($number)"
        }
        return name
    }
}
