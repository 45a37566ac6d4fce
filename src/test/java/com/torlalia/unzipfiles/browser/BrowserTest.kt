/*
 * Drives BrowserActivity and its dialogs on files made under the external storage root. It then
 * checks the files on disk, the listing, the toasts and the activities started. Rows are ticked
 * through their check boxes and dialogs are driven through their buttons. Each step waits until
 * the dialog closes, since some work ends off the main thread.
 */
package com.torlalia.unzipfiles.browser

import android.app.Dialog
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.torlalia.unzipfiles.R
import com.torlalia.unzipfiles.dialog.DialogOne
import com.torlalia.unzipfiles.dialog.DialogRate
import com.torlalia.unzipfiles.startedBy
import com.torlalia.unzipfiles.waitFor
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.rauschig.jarchivelib.ArchiveFormat
import org.rauschig.jarchivelib.ArchiverFactory
import org.rauschig.jarchivelib.CompressionType
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipFile

/** The file browser and the four dialogs that it opens, used as a person would. */
@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    private val root = Environment.getExternalStorageDirectory()
    private lateinit var browser: BrowserActivity
    /**
     * A getter, since browser is set only when open runs, and each relisting swaps the list's
     * adapter.
     */
    private val list get() = browser.findViewById<ListView>(R.id.listFiles)

    private fun open() {
        browser = Robolectric.buildActivity(BrowserActivity::class.java).setup().get()
    }

    /**
     * Reads names from the adapter, so folders come without the "/" that rows show.
     */
    private fun names() = (0 until list.adapter.count).map { (list.adapter.getItem(it) as File).name }

    /** Ticks the rows of [names], then opens the dialog of [button]. */
    private fun selectAndOpen(button: Int, vararg names: String): Dialog {
        // Lays out the list's rows, so getChildAt finds one view per file.
        shadowOf(list).populateItems()
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        for (name in names) {
            // Row text ends in "/" for folders, so it is dropped before comparing. Clicking the
            // box toggles it, and its listener marks the file selected.
            rows.first { it.findViewById<TextView>(R.id.tvFileName).text.removeSuffix("/") == name }
                .findViewById<CheckBox>(R.id.cbFileSelect).performClick()
        }
        browser.findViewById<View>(button).performClick()
        return ShadowDialog.getLatestDialog()
    }

    private fun Dialog.run(button: Int) {
        findViewById<View>(button).performClick()
        // The dialog closes when its work ends, which may happen on another thread, so the looper
        // runs until then.
        waitFor { !isShowing }
    }

    @Test
    fun browsesIntoFolderAndBack() {
        File(root, "sub").mkdirs()
        File(root, "sub/inner.txt").writeText("i")
        File(root, "top.txt").writeText("t")
        open()
        assertEquals(listOf("sub", "top.txt"), names())
        // With nothing ticked, the button opens no dialog.
        browser.findViewById<View>(R.id.btnExtractFiles).performClick()
        assertNull(ShadowDialog.getLatestDialog())
        // Row 0 is the folder sub, so the tap opens it.
        shadowOf(list).performItemClick(0)
        assertEquals(listOf("inner.txt"), names())
        // The first Back returns to the root. The second, at the root, closes the screen.
        browser.onBackPressed()
        assertEquals(listOf("sub", "top.txt"), names())
        assertFalse(browser.isFinishing)
        browser.onBackPressed()
        assertTrue(browser.isFinishing)
    }

    @Test
    fun extractsZipAndTarGzIntoNewFolder() {
        // The sources live outside root, so only the archives appear in the listing.
        val source = Files.createTempDirectory("src").toFile()
        File(source, "x.txt").writeText("x")
        File(source, "y.txt").writeText("y")
        // jarchivelib writes pics.zip and docs.tar.gz into the root, one text file each.
        ArchiverFactory.createArchiver(ArchiveFormat.ZIP).create("pics", root, File(source, "x.txt"))
        ArchiverFactory.createArchiver(ArchiveFormat.TAR, CompressionType.GZIP).create("docs", root, File(source, "y.txt"))
        File(root, "taken").mkdir()
        open()
        var dialog = selectAndOpen(R.id.btnExtractFiles, "docs.tar.gz", "pics.zip")
        val name = dialog.findViewById<EditText>(R.id.txtFileName)
        // The name defaults from the first ticked archive in list order, docs.tar.gz, minus its
        // last extension.
        assertEquals("docs.tar", name.text.toString())
        name.setText("")
        // An empty name disables Extract.
        assertFalse(dialog.findViewById<Button>(R.id.btnExtract).isEnabled)
        name.setText("taken")
        dialog.run(R.id.btnExtract)
        // An existing folder refuses the extraction with a toast, and the dialog still closes.
        assertEquals("The folder taken already exists", ShadowToast.getTextOfLatestToast())

        // The ticks are still set, since no relisting happened, so the button opens the dialog
        // again for both archives.
        browser.findViewById<View>(R.id.btnExtractFiles).performClick()
        ShadowDialog.getLatestDialog().run(R.id.btnExtract)
        // Both archives extract into the single docs.tar folder.
        assertEquals("x", File(root, "docs.tar/x.txt").readText())
        assertEquals("y", File(root, "docs.tar/y.txt").readText())
        assertTrue("docs.tar" in names())
        // The first extraction starts DialogRate. The later one below starts DialogOne.
        assertEquals(DialogRate::class.java.name, startedBy(browser))

        // The relisting cleared the ticks, so pics.zip is ticked alone.
        dialog = selectAndOpen(R.id.btnExtractFiles, "pics.zip")
        assertEquals("pics", dialog.findViewById<EditText>(R.id.txtFileName).text.toString())
        dialog.run(R.id.btnExtract)
        assertTrue(File(root, "pics/x.txt").exists())
        assertEquals(DialogOne::class.java.name, startedBy(browser))
    }

    @Test
    fun compressesToZipAndTarGz() {
        File(root, "a.txt").writeText("aa")
        File(root, "b.txt").writeText("bbb")
        open()
        var dialog = selectAndOpen(R.id.btnCompressFiles, "a.txt", "b.txt")
        // The name defaults to the first ticked file without its extension, and the format to zip.
        assertEquals("a", dialog.findViewById<EditText>(R.id.txtFileNameMulti).text.toString())
        dialog.run(R.id.btnCompressMulti)
        val zip = ZipFile(File(root, "a.zip"))
        assertEquals(setOf("a.txt", "b.txt"), zip.entries().toList().map { it.name }.toSet())
        assertTrue("a.zip" in names())

        dialog = selectAndOpen(R.id.btnCompressFiles, "a.txt", "b.txt")
        // Picking tar.gz and typing a again gives a.tar.gz, which is still free.
        dialog.findViewById<View>(R.id.rdTypeGz).performClick()
        dialog.findViewById<EditText>(R.id.txtFileNameMulti).setText("a")
        dialog.run(R.id.btnCompressMulti)
        val tar = TarArchiveInputStream(GzipCompressorInputStream(File(root, "a.tar.gz").inputStream()))
        assertEquals(setOf("a.txt", "b.txt"), generateSequence { tar.nextEntry?.name }.toSet())

        dialog = selectAndOpen(R.id.btnCompressFiles, "a.txt")
        dialog.findViewById<EditText>(R.id.txtFileNameMulti).setText("a")
        // a.zip exists from the first run, so this run is refused with a toast.
        dialog.run(R.id.btnCompressMulti)
        assertEquals("The file a.zip already exists", ShadowToast.getTextOfLatestToast())

        dialog = selectAndOpen(R.id.btnCompressFiles, "b.txt")
        // Removing the file after the dialog opened makes compression fail.
        File(root, "b.txt").delete()
        dialog.run(R.id.btnCompressMulti)
        assertEquals("Could not compress the files", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deletesFileAndFolderWithContents() {
        File(root, "c.txt").writeText("c")
        File(root, "d/e").mkdirs()
        File(root, "d/e/f.txt").writeText("f")
        open()
        val dialog = selectAndOpen(R.id.btnDeleteFiles, "c.txt", "d")
        // The prompt lists the ticked names, joined by commas.
        assertTrue(dialog.findViewById<TextView>(R.id.tvConfirmMsg).text.contains("c.txt, d"))
        // The delete dialog's confirm button has the id btnExtract.
        dialog.run(R.id.btnExtract)
        assertFalse(File(root, "c.txt").exists() || File(root, "d").exists())
        // After deleting, the relisted root is empty.
        assertEquals(emptyList<String>(), names())
        // The count is of ticked entries, 2, not of everything inside d.
        assertEquals("2 files and folders deleted", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun detailsCountFoldersFilesAndSize() {
        File(root, "d/g").mkdirs()
        File(root, "d/f.txt").writeText("12345")
        File(root, "d/g/h.txt").writeText("123")
        File(root, "z.txt").writeText("1234567")
        open()
        val dialog = selectAndOpen(R.id.btnDetailFiles, "d", "z.txt")
        // The path shown is that of the first ticked entry.
        assertEquals(File(root, "d").path, dialog.findViewById<TextView>(R.id.tvPath).text)
        // One folder and one file: the ticked d and z.txt, not what lies inside d.
        assertEquals("1", dialog.findViewById<TextView>(R.id.tvFolder).text)
        assertEquals("1", dialog.findViewById<TextView>(R.id.tvFile).text)
        // The size arrives later, so the test waits for it. The 5 bytes of f.txt, 3 of h.txt and 7
        // of z.txt make 15, which is below 1000 and so is shown in bytes.
        waitFor { dialog.findViewById<TextView>(R.id.tvSize).text == "15 B" }
    }
}
