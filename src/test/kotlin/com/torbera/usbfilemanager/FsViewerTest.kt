/*
 * Drives the file-system viewer end to end in Robolectric: each test picks a FAT, MBR, exFAT-like
 * or newly created image through the system pickers, mounts a partition tile and then works on the
 * listed files. Images are real files in a temporary folder, and the pickers are answered with
 * URIs from HostDocumentsProvider. Background work finishes before the main looper is pumped, so
 * every step waits with idleUntil or idle before it checks anything. Results are read back from
 * the views, the shared FragmentState and its worker, or the image bytes on disk.
 */
package com.torbera.usbfilemanager

import app.fatImage
import app.idleUntil
import app.longName
import app.mbrDisk
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import bravalor.BravaLor.FileSystemType
import com.torbera.commons.MyApplication
import de.waldheinz.fs.fat.FatType
import host.HostDocumentsProvider
import host.NtfsWorker
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import partitions.PartitionTable
import storage.FileBlockDevice

/** The file-system viewer driven from its buttons, menus and the pickers, as a user would. */
@RunWith(RobolectricTestRunner::class)
class FsViewerTest {
    /**
     * A fresh folder for each test holds the images, the export targets and the files to import;
     * it is deleted afterwards.
     */
    @get:Rule val folder = TemporaryFolder()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private val hello = "hello, image".toByteArray()
    /**
     * Seeded random bytes, so every run builds the same 1,500,000-byte file; the tests expect it
     * under "Some Folder" with the long name, and hello.txt holds hello.
     */
    private val big = Random(3).nextBytes(1_500_000)
    /**
     * A getter, so every use reads the current shared state rather than a copy taken at
     * construction.
     */
    private val state get() = MyApplication.FragmentState.getFragmentState()

    @Before
    fun start() {
        // Installed before the activity is built, so the picker answers below can use its
        // documentUri and treeUri for files in the temporary folder.
        HostDocumentsProvider.install(folder.root)
        // A tall screen, so the file list has room under the menu's cards.
        RuntimeEnvironment.setQualifiers("h1200dp")
        // setup() runs the activity through create, start and resume, so its views can be found
        // right away.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // The menu takes no tap in its first second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        idle()
        // Every test starts on the viewer screen, opened from the main menu's card.
        activity.findViewById<View>(R.id.card_open_file_system).performClick()
        idle()
    }

    @After
    fun end() {
        // Tears the activity down after each test; the idle that follows runs whatever that posts.
        controller.pause().stop().destroy()
        idle()
    }

    /**
     * Three rounds of 200 ms of looper time, with a short real sleep between them, so results
     * posted from worker threads during one round run in the next.
     */
    private fun idle() = repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); Thread.sleep(10) }

    /**
     * Each call makes a new FAT image of mb MiB with the volume label TESTVOL, and hello.txt and
     * the big file in it; a file can be passed to reuse it.
     */
    private fun image(mb: Int, type: FatType, file: File = folder.newFile()) = fatImage(file, mb, type, hello, big)

    /**
     * A null data answers the last started picker with RESULT_CANCELED, and any other intent
     * answers it with RESULT_OK.
     */
    private fun answerPicker(data: Intent?) {
        // The picker can be launched from posted work, so this waits until it is started before
        // taking it.
        idleUntil("the picker") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
    }

    private val grid get() = activity.findViewById<GridView>(R.id.partitionGrid)
    private val files get() = activity.findViewById<RecyclerView>(R.id.filesRecycleView)

    /** name, type and "free / total" of each partition tile. */
    private fun tiles() = (0 until grid.adapter.count).map { i ->
        grid.adapter.getView(i, null, grid).let { v -> listOf(R.id.text_name, R.id.text_type, R.id.text_size).map { v.findViewById<TextView>(it).text.toString() } }
    }

    /**
     * Only rows the RecyclerView has laid out as children are read, which is why the screen is
     * made tall.
     */
    private fun rows() = (0 until files.childCount).map { files.getChildAt(it).findViewById<TextView>(R.id.text_name).text.toString() }
    /**
     * Throws NoSuchElementException if no laid-out row has that exact name.
     */
    private fun row(name: String) = (0 until files.childCount).map { files.getChildAt(it) }.first { it.findViewById<TextView>(R.id.text_name).text == name }

    private fun pick(image: File) {
        activity.findViewById<View>(R.id.btnPick).performClick()
        answerPicker(Intent().setData(HostDocumentsProvider.documentUri(image)))
        // Picking is done only once the partitions panel is shown and at least one tile exists.
        idleUntil("the partitions") { activity.findViewById<View>(R.id.partitionsView).visibility == View.VISIBLE && grid.adapter.count > 0 }
    }

    private fun mount(index: Int = 0) {
        // Tapping a tile mounts that partition.
        grid.performItemClick(null, index, 0)
        // A loading state of null counts as done here; at least one row is needed, so this helper
        // cannot wait on an empty volume.
        idleUntil("the files") { activity.findViewById<View>(R.id.filesView).visibility == View.VISIBLE && state.loadingState.value != true && files.childCount > 0 }
    }

    private fun menu(item: Int) {
        // Opens the overflow menu, then calls its click listener for the item directly instead of
        // tapping the shown popup.
        activity.findViewById<View>(R.id.btn_more).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
    }

    /** The showing dialog whose message [matches] (the ad-blocker warning may show beside it). */
    private fun dialog(matches: (String) -> Boolean) = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        .lastOrNull { it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text?.toString()?.let(matches) == true }

    /**
     * Reads the whole file through the mounted worker with one pread from offset 0, sized by
     * fileSize as an Int, and closes it afterwards.
     */
    private fun bytes(path: String): ByteArray = runBlocking {
        val file = state.worker!!.openFile(path).data!!
        ByteArray(file.fileSize.toInt()).also { file.pread(0, it); state.worker!!.closeFile(file) }
    }

    @Test
    fun fat32AndFat16ImagesOpenListAndBrowse() {
        // Both FAT types run in one activity, so each pick replaces the previous image.
        for ((mb, type) in listOf(40 to FatType.FAT32, 16 to FatType.FAT16)) {
            pick(image(mb, type))
            assertEquals(1, tiles().size)
            // The tile shows the volume label and the FAT type of the image.
            assertEquals(listOf("TESTVOL", if (type == FatType.FAT32) "FAT32" else "FAT16"), tiles()[0].take(2))
            mount()
            assertEquals(listOf("Some Folder", "hello.txt"), rows())
            // Select all checks every row; a second time clears the selection.
            val checked = { (0 until files.childCount).map { files.getChildAt(it).findViewById<CheckBox>(R.id.cb_select).let { c -> c.isShown && c.isChecked } } }
            menu(R.id.menuItem_select_all)
            idleUntil("all checked") { checked() == listOf(true, true) }
            menu(R.id.menuItem_select_all)
            idleUntil("none checked") { checked() == listOf(false, false) }
            row("Some Folder").performClick()
            // The folder holds only the file with the long name.
            idleUntil("the folder") { rows() == listOf(longName) }
            assertEquals("/Some Folder", activity.findViewById<TextView>(R.id.tv_path).text.toString())
            // Back inside a folder goes to its parent and stays on the screen.
            activity.onBackPressedDispatcher.onBackPressed()
            idleUntil("the root") { rows() == listOf("Some Folder", "hello.txt") }
            assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container_view) is FsViewerFragment)
        }
    }

    @Test
    fun aTappedFileOpensInAnotherAppWithItsBytes() {
        pick(image(40, FatType.FAT32))
        mount()
        row("hello.txt").performClick()
        var chooser: Intent? = null
        // Takes started activities one by one until the chooser appears; intents taken before it
        // are dropped.
        idleUntil("the chooser") { generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }?.also { chooser = it } != null }
        // The untyped getParcelableExtra is used, which is why DEPRECATION is suppressed.
        @Suppress("DEPRECATION") val view = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("com.torbera.usbfilemanager.fileProvider", view.data!!.authority)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading the shared URI through the content resolver must give the bytes of hello.txt
        // from inside the image.
        assertArrayEquals(hello, activity.contentResolver.openInputStream(view.data!!)!!.use { it.readBytes() })
    }

    @Test
    fun exportWritesTheSelectedFilesAndFoldersAndReplacesOnOk() {
        pick(image(40, FatType.FAT32))
        mount()
        val out = folder.newFolder("out")
        // An older hello.txt already in the target, so the export has to ask before it replaces
        // it.
        File(out, "hello.txt").writeText("older")
        // A long click starts the selection with hello.txt; the next click adds the folder to it
        // instead of opening it.
        row("hello.txt").performLongClick()
        row("Some Folder").performClick()
        idle()
        menu(R.id.menuItem_export_file)
        answerPicker(Intent().setData(HostDocumentsProvider.treeUri(out)))
        // hello.txt is there already: OK replaces it.
        idleUntil("the replace question") { dialog { it.startsWith("hello.txt\n") } != null }
        dialog { it.startsWith("hello.txt\n") }!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The export runs in the background, so this waits until the big file is complete on disk.
        idleUntil("the export") { state.loadingState.value == false && File(out, "Some Folder/$longName").length() == big.size.toLong() }
        assertArrayEquals(hello, File(out, "hello.txt").readBytes())
        assertArrayEquals(big, File(out, "Some Folder/$longName").readBytes())
        // Nothing else is written: there is no renamed second copy of hello.txt.
        assertEquals(setOf("hello.txt", "Some Folder"), out.list()!!.toSet())
    }

    @Test
    fun importedFileAndFolderAreOnTheImageAfterRemount() {
        val image = image(40, FatType.FAT32)
        // A single file to import, in a folder of its own.
        val note = File(folder.newFolder("phone"), "note.txt").apply { writeBytes(hello) }
        // A nested tree, Photos/trip/p1.jpg, so the folder import must recurse.
        val photos = folder.newFolder("Photos")
        File(photos, "trip").mkdirs()
        File(photos, "trip/p1.jpg").writeBytes(big)
        pick(image)
        mount()
        menu(R.id.menuItem_import_file)
        answerPicker(Intent().setData(HostDocumentsProvider.documentUri(note)))
        idleUntil("the file import") { "note.txt" in rows() && state.loadingState.value == false }
        menu(R.id.menuItem_import_directory)
        answerPicker(Intent().setData(HostDocumentsProvider.treeUri(photos)))
        idleUntil("the folder import") { "Photos" in rows() && state.loadingState.value == false }

        // Picking the same image again mounts it anew, so the checks below read what was written
        // to the image, not what the view shows.
        pick(image)
        mount()
        assertEquals(listOf("Photos", "Some Folder", "hello.txt", "note.txt"), rows())
        assertArrayEquals(hello, bytes("/note.txt"))
        assertArrayEquals(big, bytes("/Photos/trip/p1.jpg"))
    }

    @Test
    fun mbrPartitionsEachGetATile() {
        // The FAT16 image becomes the first partition of an MBR disk, which also has a second
        // partition.
        pick(mbrDisk(folder.newFile(), image(16, FatType.FAT16)))
        // The second partition has no recognised file system, so it gets a numbered name and the
        // type Unknown.
        assertEquals(listOf("TESTVOL" to "FAT16", "Partition 2" to "Unknown"), tiles().map { it[0] to it[1] })
        mount(0)
        assertEquals(listOf("Some Folder", "hello.txt"), rows())
    }

    @Test
    fun anExFatPartitionIsRefused() {
        val file = folder.newFile()
        // Writes an 8 MiB file that is all zero except a boot sector with the name EXFAT at offset
        // 3 and the 0x55 0xAA signature at offset 510.
        RandomAccessFile(file, "rw").use { raf ->
            raf.setLength(8 * 1024 * 1024)
            raf.write(byteArrayOf(0xEB.toByte(), 0x76, 0x90.toByte()) + "EXFAT   ".toByteArray())
            raf.seek(510)
            raf.write(byteArrayOf(0x55, 0xAA.toByte()))
        }
        pick(file)
        // The tile shows the detected type, but mounting that partition fails.
        assertEquals("EXFAT", tiles()[0][1])
        grid.performItemClick(null, 0, 0)
        // The error dialog shows the can-not-open text, a newline, then the mount failure message.
        idleUntil("the error") { dialog { it == activity.getString(R.string.can_not_open_partition) + "\nmount failed" } != null }
        // The file list is never shown for the refused partition.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.filesView).visibility)
    }

    /** Fills the create form and, unless refused, answers the folder picker with [into]. */
    private fun create(name: String, mib: Long, label: String, type: FileSystemType, into: File? = null) {
        activity.findViewById<View>(R.id.btnCreate).performClick()
        idle()
        // The create form is the last showing dialog that has the image name field.
        val form = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last { it.isShowing && it.findViewById<View>(R.id.et_image_name) != null }
        form.findViewById<EditText>(R.id.et_image_name).setText(name)
        form.findViewById<EditText>(R.id.et_image_size).setText(mib.toString())
        form.findViewById<EditText>(R.id.et_volume_label).setText(label)
        // The spinner is set by the enum's ordinal, so its entries must be in FileSystemType
        // order.
        form.findViewById<Spinner>(R.id.sp_file_system).setSelection(type.ordinal)
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Without a folder no picker is answered, as when the form is refused before the picker
        // opens.
        if (into != null) answerPicker(Intent().setData(HostDocumentsProvider.treeUri(into)))
    }

    @Test
    fun createdImagesAreEmptyFormattedVolumesOfOnePartition() {
        val out = folder.newFolder("images")
        // A size under 40 MiB becomes 40 MiB, as checkSpaceForImage has it.
        for ((type, mib, size) in listOf(Triple(FileSystemType.FAT32, 20L, 40L), Triple(FileSystemType.FAT32, 64L, 64L),
                Triple(FileSystemType.FAT16, 40L, 40L), Triple(FileSystemType.FAT16, 100L, 100L))) {
            val name = "$type-$mib.img"
            create(name, mib, "NEW $mib", type, out)
            // A created image is mounted on its own, so this waits for its tile label and the file
            // list.
            idleUntil("the new image") { tiles().firstOrNull()?.get(0) == "NEW $mib" && activity.findViewById<View>(R.id.filesView).visibility == View.VISIBLE }
            val file = File(out, name)
            assertEquals(size * 1024 * 1024, file.length())
            // read returns a table with exactly one entry; its type is checked as two lowercase
            // hex digits.
            val entry = PartitionTable.read(FileBlockDevice(file))!!.entries.single()
            assertEquals(if (type == FileSystemType.FAT32) "0c" else "06", entry.type)
            // The worker of the image that was just created and mounted.
            val fs = state.worker!!
            assertEquals(type, fs.fileSystemType)
            assertEquals(listOf("NEW $mib", type.name), tiles()[0].take(2))
            runBlocking {
                assertEquals("NEW $mib", fs.getVolumeName())
                assertEquals(0, fs.listFiles("/").data!!.size)
                // An empty volume: all free but FAT32's root folder cluster.
                val cluster = RandomAccessFile(file, "r").use { it.seek(entry.offset + 11); it.read() or (it.read() shl 8) or (it.read() shl 16) }
                    .let { (it and 0xffff).toLong() * (it ushr 16) }
                // FAT16 keeps its root folder outside the clusters, so there free space equals
                // total space.
                assertEquals(fs.getTotalSpace() - if (type == FileSystemType.FAT32) cluster else 0, fs.getFreeSpace())
                // The formatted space must be between 90% and 100% of the partition length, for
                // example 90 to 100 MiB for a 100 MiB partition.
                assertTrue(fs.getTotalSpace() in entry.length * 9 / 10..entry.length)
            }
            // An empty volume lists no rows.
            assertEquals(emptyList<String>(), rows())
        }
        // NTFS and ext4 go through the same path to their own engines.
        NtfsWorker.install(RuntimeEnvironment.getApplication())
        // A new ext4 volume is not empty: its root holds lost+found.
        for ((type, root) in listOf(FileSystemType.NTFS to emptyList(), FileSystemType.EXT4 to listOf("lost+found"))) {
            create("$type.img", 64, "NEW $type", type, out)
            idleUntil("the new $type image") { tiles().firstOrNull()?.get(0) == "NEW $type" && activity.findViewById<View>(R.id.filesView).visibility == View.VISIBLE }
            assertEquals(if (type == FileSystemType.NTFS) "07" else "83", PartitionTable.read(FileBlockDevice(File(out, "$type.img")))!!.entries.single().type)
            // The tile shows the type the mounted worker reports.
            assertEquals(listOf("NEW $type", state.worker!!.fileSystemType.name), tiles()[0].take(2))
            assertEquals(root, rows())
        }
    }

    @Test
    fun aCreateBeyondTheFreeSpaceIsRefusedAndACancelledFormDoesNothing() {
        // Asks for 2^40 MiB, far beyond the free space, and answers no picker.
        create("huge.img", 1L shl 40, "BIG", FileSystemType.FAT32)
        idleUntil("the refusal") { dialog { it == activity.getString(R.string.no_enough_space) } != null }
        // The refusal comes before any folder picker is launched.
        assertFalse(shadowOf(activity).peekNextStartedActivityForResult() != null)

        // A cancelled form hands on an empty map: nothing happens, and nothing crashes.
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            activity.findViewById<View>(R.id.btnCreate).performClick()
            idle()
            ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last { it.isShowing && it.findViewById<View>(R.id.et_image_name) != null }
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            idle()
        } finally {
            // The old handler is put back in finally, even if a step throws.
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(emptyList<Throwable>(), crashes)
        // Cancelling starts no picker and leaves the viewer screen with its buttons.
        assertEquals(null, shadowOf(activity).peekNextStartedActivityForResult())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnPick).visibility)
    }
}
