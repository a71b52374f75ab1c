/*
 * Drives MainActivity's file manager by taps, popup-menu items, input dialogs and picker answers
 * against a 16 MiB FAT16 image attached as a UsbStick. The helpers read state from the screen: the
 * path text, the names of RecyclerView rows that hold a select checkbox, and the loading flag in
 * the shared FragmentState. Listing, mounting and copying finish on other threads, so every action
 * is followed by idleUntil on a visible result. After the stick is detached, onImage reads the
 * image with fat32-lib, so each test checks the bytes actually written and not only what the
 * screen showed.
 */
package com.torbera.usbfilemanager

import app.idleUntil
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torbera.commons.MyApplication
import com.torbera.commons.ProgressDialog
import de.waldheinz.fs.fat.FatFileSystem
import de.waldheinz.fs.fat.FatLfnDirectory
import de.waldheinz.fs.fat.FatType
import de.waldheinz.fs.fat.SuperFloppyFormatter
import de.waldheinz.fs.util.FileDisk
import host.HostDocumentsProvider
import host.UsbStick
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.time.Duration
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu

/** The file manager on a FAT stick, used from the screen: partitions, folders, the menus, export and import. */
@RunWith(RobolectricTestRunner::class)
class FileManagerTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * The controller is kept so close() can take the activity through pause, stop and destroy.
     */
    private lateinit var app: ActivityController<MainActivity>
    private val activity get() = app.get()
    private lateinit var image: File
    private val hello = "hello, stick".toByteArray()
    /**
     * A fixed seed makes these 300,000 bytes the same in every run.
     */
    private val big = Random(9).nextBytes(300_000)

    @Before
    fun reset() {
        // App state from an earlier test is reset before the provider gets a fresh "phone" folder.
        UsbStick.resetApp()
        HostDocumentsProvider.install(folder.newFolder("phone"))
        // A FAT16 stick: hello.txt, old.txt and "Some Folder/big.bin".
        image = folder.newFile("stick.img")
        // Sets the image length to 16 MiB, since 16 shl 20 is 16,777,216 bytes, before formatting.
        RandomAccessFile(image, "rw").use { it.setLength(16L shl 20) }
        // The disk is opened writable (the second argument is false). The closing fs.close()
        // writes the volume out before use closes the disk.
        FileDisk(image, false).use { disk ->
            val fs = SuperFloppyFormatter.get(disk).setFatType(FatType.FAT16).setVolumeLabel("TESTVOL").format()
            fs.root.addFile("hello.txt").file.write(0, ByteBuffer.wrap(hello))
            fs.root.addFile("old.txt").file.write(0, ByteBuffer.wrap(hello))
            fs.root.addDirectory("Some Folder").directory.addFile("big.bin").file.write(0, ByteBuffer.wrap(big))
            fs.close()
        }
    }

    /** The app closes (the screen's state goes with it). */
    @After
    fun close() {
        app.pause().stop().destroy()
    }

    /**
     * Closes the disk in finally, so it is closed even when the block throws.
     */
    private fun FileDisk.use(block: (FileDisk) -> Unit) = try { block(this) } finally { close() }

    private fun <T : View> view(id: Int) = activity.findViewById<T>(id)
    /**
     * A missing view counts as not shown.
     */
    private fun shown(id: Int) = view<View>(id)?.visibility == View.VISIBLE
    private fun path() = view<TextView>(R.id.tv_path).text.toString()
    private fun busy() = MyApplication.FragmentState.getFragmentState().loadingState.value == true
    /**
     * Yields the root first, then every descendant depth-first.
     */
    private fun all(root: View): Sequence<View> = sequence {
        yield(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) yieldAll(all(root.getChildAt(i)))
    }
    /**
     * A row is a direct child of the RecyclerView that holds a cb_select checkbox. The parent
     * check drops the checkbox itself, which would otherwise match through its own findViewById.
     */
    private fun rowViews() = all(view<RecyclerView>(R.id.filesRecycleView)).filter { it.findViewById<CheckBox>(R.id.cb_select) != null && it.parent is RecyclerView }
    private fun rows() = rowViews().map { it.findViewById<TextView>(R.id.text_name).text.toString() }.toList()
    /**
     * Throws when no row has that name, which fails the test at the call.
     */
    private fun row(name: String) = rowViews().first { it.findViewById<TextView>(R.id.text_name).text.toString() == name }
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?
    private fun dialogShowing(text: String) = dialog()?.let { it.isShowing && "${shadowOf(it).message}".contains(text) } == true

    /** The stick attached, the app started and the file manager opened at its partition grid. */
    private fun openStick(): UsbStick {
        // The stick is attached before the activity is built, so the app finds it at startup.
        val stick = UsbStick(image).apply { attach() }
        // Adds screen height so the rows below the device panel are laid out.
        RuntimeEnvironment.setQualifiers("+h1000dp") // room for the rows below the device panel
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
        idleUntil("the stick") { shown(R.id.usb_info_layout) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the menu takes no tap in its first second
        view<View>(R.id.card_filemanager).performClick()
        // Waits for exactly one tile, since the image is formatted as a single volume without a
        // partition table.
        idleUntil("the partition grid") { shown(R.id.partitionsView) && view<GridView>(R.id.partitionGrid).childCount == 1 }
        return stick
    }

    private fun tile() = view<GridView>(R.id.partitionGrid).getChildAt(0)
    private fun tileText(id: Int) = tile().findViewById<TextView>(id).text.toString()

    private fun mount() {
        // Clicking the first tile mounts its volume; mount() then waits for a non-empty listing
        // that is no longer loading.
        view<GridView>(R.id.partitionGrid).run { performItemClick(getChildAt(0), 0, 0) }
        idleUntil("the files") { shown(R.id.filesView) && !busy() && rows().isNotEmpty() }
    }

    private fun menu(item: Int) {
        // Invokes the latest popup's click listener directly with the item, then runs the looper
        // so the item's action is queued.
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun fileMenu(item: Int) {
        view<View>(R.id.btn_more).performClick()
        menu(item)
    }

    /** Types [text] into the input dialog and presses OK. */
    private fun answer(text: String) {
        // Waits for a showing dialog that contains an EditText; the first EditText gets the text.
        idleUntil("the input dialog") { dialog()?.isShowing == true && all(dialog()!!.window!!.decorView).any { it is EditText } }
        all(dialog()!!.window!!.decorView).filterIsInstance<EditText>().first().setText(text)
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** Answers the document picker with [uri], as a user picking it. */
    private fun pick(uri: Uri) {
        // Waits for the picker intent, then consumes it and answers RESULT_OK with the URI as
        // data.
        idleUntil("the picker") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * Long-pressing a row selects it; the looper runs after each press so each selection takes
     * effect before the next one.
     */
    private fun select(vararg names: String) = names.forEach { row(it).performLongClick(); shadowOf(Looper.getMainLooper()).idle() }

    private fun exportTo(out: File, vararg names: String) {
        select(*names)
        fileMenu(R.id.menuItem_export_file)
        pick(HostDocumentsProvider.treeUri(out))
    }

    /** The stick's volume as fat32-lib reads it from the image. */
    private fun <T> onImage(block: (FatLfnDirectory, FatFileSystem) -> T): T {
        // Opens the image read-only, both as a disk and as a file system, and closes the disk even
        // when the block throws. The tests call it only after detach and the screen reset.
        val disk = FileDisk(image, true)
        try {
            val fs = FatFileSystem.read(disk, true)
            return block(fs.root, fs)
        } finally {
            disk.close()
        }
    }

    /**
     * Every name but the last is a folder to step into; the last name is the file. The whole file
     * is read into a buffer of its length.
     */
    private fun FatLfnDirectory.bytes(vararg path: String): ByteArray {
        var dir = this
        for (name in path.dropLast(1)) dir = dir.getEntry(name).directory
        val file = dir.getEntry(path.last()).file
        return ByteBuffer.allocate(file.length.toInt()).also { file.read(0, it) }.array()
    }

    @Test
    fun theMenusChangeTheStickAndTheChangesAreSeenAfterRemount() {
        val stick = openStick()
        assertEquals("TESTVOL" to "FAT16", tileText(R.id.text_name) to tileText(R.id.text_type))
        // The size text holds a " / " between two sizes.
        assertTrue(tileText(R.id.text_size).contains(" / "))

        // The partition's long-press menu renames its volume label.
        view<GridView>(R.id.partitionGrid).run { onItemLongClickListener.onItemLongClick(this, getChildAt(0), 0, 0) }
        menu(R.id.menu_rename_partition)
        answer("NEWLABEL")
        // tile() is checked for null because the grid is rebuilt after the rename.
        idleUntil("the new label") { tile() != null && tileText(R.id.text_name) == "NEWLABEL" }

        mount()
        assertEquals("/", path())
        // Folders are listed before files.
        assertEquals(listOf("Some Folder", "hello.txt", "old.txt"), rows())
        // Into a folder and back out of it; change path goes to a typed folder.
        row("Some Folder").performClick()
        idleUntil("the folder") { path() == "/Some Folder" && rows() == listOf("big.bin") }
        // Back from a folder returns to its parent.
        activity.onBackPressedDispatcher.onBackPressed()
        idleUntil("the root") { path() == "/" && rows().size == 3 }
        fileMenu(R.id.menuItem_change_path)
        // A trailing slash is accepted and leads to the same folder as the row tap.
        answer("/Some Folder/")
        idleUntil("the typed folder") { path() == "/Some Folder" && rows() == listOf("big.bin") }
        fileMenu(R.id.menuItem_change_path)
        answer("/")
        idleUntil("the root") { path() == "/" && rows().size == 3 }

        // Select all, then clear.
        fileMenu(R.id.menuItem_select_all)
        assertTrue(rowViews().all { it.findViewById<CheckBox>(R.id.cb_select).isChecked })
        // The second select-all clears the selection and hides every checkbox.
        fileMenu(R.id.menuItem_select_all)
        assertTrue(rowViews().none { it.findViewById<CheckBox>(R.id.cb_select).visibility == View.VISIBLE })

        fileMenu(R.id.menuItem_create_dir)
        answer("New Dir")
        idleUntil("the new folder") { "New Dir" in rows() }
        select("old.txt")
        fileMenu(R.id.menuItem_rename)
        answer("renamed.txt")
        idleUntil("the renamed file") { "renamed.txt" in rows() && !busy() }
        select("hello.txt")
        fileMenu(R.id.menuItem_delete)
        idleUntil("the deletion") { "hello.txt" !in rows() && !busy() }

        // Detached during a listing: the screen resets to "no device".
        row("Some Folder").performClick()
        // Detaching while the folder listing runs must reset the screen and set the shared path
        // back to "/".
        stick.detach()
        idleUntil("the reset") { shown(R.id.tvNoDevice) && !shown(R.id.filesView) && !shown(R.id.partitionsView) }
        assertEquals("/", MyApplication.FragmentState.getFragmentState().path)

        // Attached again: the label and the changes are read back from the stick.
        stick.attach()
        // Attaching again without restarting the app brings back the grid, with the label read
        // from the stick.
        idleUntil("the partition grid") { shown(R.id.partitionsView) && tile() != null }
        assertEquals("NEWLABEL", tileText(R.id.text_name))
        mount()
        // The listing reflects the new folder, the rename and the deletion.
        assertEquals(listOf("New Dir", "Some Folder", "renamed.txt"), rows())
        stick.detach()
        idleUntil("the reset") { shown(R.id.tvNoDevice) }
        // Reads the detached image to confirm the label, the renamed file's bytes and the new
        // directory.
        onImage { root, fs ->
            assertEquals("NEWLABEL", fs.volumeLabel.trim())
            assertArrayEquals(hello, root.bytes("renamed.txt"))
            assertTrue(root.getEntry("New Dir").isDirectory)
        }
    }

    @Test
    fun exportCopiesTheSelectionAndAsksBeforeReplacingAndCancelStopsIt() {
        openStick()
        mount()
        // out lies under the provider root, so its tree URI can be picked.
        val out = File(HostDocumentsProvider.root, "out").apply { mkdirs() }
        // An export is done when nothing is loading and no ProgressDialog fragment remains.
        fun exported() = !busy() && activity.supportFragmentManager.fragments.none { it is ProgressDialog }

        // Exports a folder and a file together; the folder is copied with its contents.
        exportTo(out, "Some Folder", "hello.txt")
        idleUntil("the export") { File(out, "hello.txt").exists() && exported() }
        assertArrayEquals(hello, File(out, "hello.txt").readBytes())
        assertArrayEquals(big, File(out, "Some Folder/big.bin").readBytes())

        // A file already there: "Skip" keeps it, "OK" replaces it.
        File(out, "hello.txt").writeText("old")
        exportTo(out, "hello.txt")
        idleUntil("the question") { dialogShowing(activity.getString(R.string.file_already_exist_replace_it)) }
        // The negative button is Skip and keeps the existing file.
        dialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleUntil("the skip") { exported() }
        assertEquals("old", File(out, "hello.txt").readText())
        exportTo(out, "hello.txt")
        idleUntil("the question") { dialogShowing(activity.getString(R.string.file_already_exist_replace_it)) }
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil("the replace") { exported() }
        assertArrayEquals(hello, File(out, "hello.txt").readBytes())
        // Skip and replace created no extra entries; only the two exported names are present.
        assertEquals(listOf("Some Folder", "hello.txt"), out.list()!!.sorted())

        // Cancel while the first file waits for its answer: the rest is not copied.
        File(out, "hello.txt").delete()
        // With hello.txt gone, only "Some Folder/big.bin" already exists, so the replace question
        // is asked for it while hello.txt waits behind it.
        exportTo(out, "Some Folder", "hello.txt")
        idleUntil("the question") { dialogShowing(activity.getString(R.string.file_already_exist_replace_it)) }
        // The question is kept here because the cancel confirmation becomes the latest dialog.
        val question = dialog()!!
        val progress = activity.supportFragmentManager.fragments.filterIsInstance<ProgressDialog>().single()
        all(progress.dialog!!.window!!.decorView).filterIsInstance<Button>().first { it.text == activity.getString(R.string.cancel) }.performClick()
        idleUntil("the cancel question") { dialogShowing(activity.getString(R.string.are_you_sure_you_want_to_cancel_the_process)) }
        // The cancel is confirmed first; answering the held question afterwards lets the copy
        // resume, and it then finds the process cancelled.
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleUntil("the cancelled export") { exported() }
        assertFalse(File(out, "hello.txt").exists())
    }

    @Test
    fun importCopiesAFileAndEveryFileOfAFolderTree() {
        // A tree three levels deep. p2.jpg holds big reversed, so two files of equal size still
        // differ in content.
        val tree = File(HostDocumentsProvider.root, "Photos").apply { File(this, "sub/deeper").mkdirs() }
        File(tree, "a.txt").writeBytes(hello)
        File(tree, "sub/p1.jpg").writeBytes(big)
        File(tree, "sub/deeper/p2.jpg").writeBytes(big.reversedArray())
        val single = File(HostDocumentsProvider.root, "note.txt").apply { writeBytes(big) }
        val stick = openStick()
        mount()
        // Imports go into the current folder, here "Some Folder".
        row("Some Folder").performClick()
        idleUntil("the folder") { path() == "/Some Folder" && !busy() }

        fileMenu(R.id.menuItem_import_directory)
        pick(HostDocumentsProvider.treeUri(tree))
        idleUntil("the imported folder") { "Photos" in rows() && !busy() }
        fileMenu(R.id.menuItem_import_file)
        pick(HostDocumentsProvider.documentUri(single))
        idleUntil("the imported file") { "note.txt" in rows() && !busy() }
        row("Photos").performClick()
        // Inside Photos the folder sub is listed before a.txt.
        idleUntil("the imported tree") { rows() == listOf("sub", "a.txt") }

        stick.detach()
        idleUntil("the reset") { shown(R.id.tvNoDevice) }
        // Every imported file is read back from the image under "Some Folder" and compared byte
        // for byte.
        onImage { root, _ ->
            assertArrayEquals(big, root.bytes("Some Folder", "note.txt"))
            assertArrayEquals(hello, root.bytes("Some Folder", "Photos", "a.txt"))
            assertArrayEquals(big, root.bytes("Some Folder", "Photos", "sub", "p1.jpg"))
            assertArrayEquals(big.reversedArray(), root.bytes("Some Folder", "Photos", "sub", "deeper", "p2.jpg"))
        }
    }
}
