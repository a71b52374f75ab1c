package shell

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.Spinner
import android.widget.TextView
import com.torbera.commons.USB
import de.waldheinz.fs.fat.FatType
import de.waldheinz.fs.fat.SuperFloppyFormatter
import de.waldheinz.fs.util.FileDisk
import host.UsbStick
import app.shell.RootTools
import app.shell.executeCommandRetry
import com.torbera.commons.Utils
import com.torbera.usbfilemanager.MainActivity
import com.torbera.usbfilemanager.R
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.io.File
import java.time.Duration
import kotlin.random.Random

/** Root from the buttons, with the `su` stand-in (stubs/su) and card images on this machine. */
@RunWith(RobolectricTestRunner::class)
class RootTest {
    @get:Rule val folder = TemporaryFolder()
    private val noSu = System.getProperty("root.su")

    private fun standInSu() = System.setProperty("root.su", File("../stubs/su").absolutePath)

    @Before
    fun forget() {
        UsbStick.resetApp()
        // The preferences outlive a test: start each without the answer of the last root check.
        Utils.prefs.edit().remove("has_su").commit()
    }

    @After
    fun stop() {
        UsbStick.resetApp()
        USB.usbModeRef().set(0)
        // The shared shell outlives a test: end it so that later tests start without su.
        if (System.getProperty("root.su") != noSu) {
            runBlocking { RootTools.ShellCommand(1, false, 0, "exit", "", null)(this) }
            Thread.sleep(300)
        }
        System.setProperty("root.su", noSu)
        System.clearProperty("sdcard.block")
    }

    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    private fun start(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { Utils.prefs.contains("has_su") && USB.isInitialized() }
        // Let USB's first listing of the sticks end, so that no later test waits for its lock.
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        return activity
    }

    private fun card(name: String, bytes: ByteArray) = File(folder.root, name).apply { writeBytes(bytes) }

    @Test
    fun withoutSuTheRootControlsStayHidden() {
        val activity = start()
        assertFalse(Utils.prefs.getBoolean("has_su", true))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.mode_layout).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_detect_sdcard).visibility)
    }

    @Test
    fun theStandInSuShowsTheRootControlsAndTheSdCardModeItsButton() {
        standInSu()
        val activity = start()
        assertTrue(Utils.prefs.getBoolean("has_su", false))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.mode_layout).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_grant_su).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_detect_sdcard).visibility)
        activity.findViewById<Spinner>(R.id.mode_spinner).setSelection(1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, USB.usbModeRef().get())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_detect_sdcard).visibility)
    }

    /** A FAT16 card image of 16 MiB holding hello.txt, made with fat32-lib. */
    private fun fatCard(name: String) = File(folder.root, name).also { file ->
        RandomAccessFile(file, "rw").use { it.setLength(16L shl 20) }
        val disk = FileDisk(file, false)
        val fs = SuperFloppyFormatter.get(disk).setFatType(FatType.FAT16).format()
        fs.root.addFile("hello.txt").file.write(0, ByteBuffer.wrap("hello, card".toByteArray()))
        fs.close()
        disk.close()
    }

    /** Chooses the SD-card mode and presses Detect SD card, as the user would. */
    private fun detect(activity: MainActivity) {
        activity.findViewById<Spinner>(R.id.mode_spinner).setSelection(1)
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<View>(R.id.btn_detect_sdcard).performClick()
    }

    @Test
    fun theSdCardButtonMountsTheOneCardAndItsFilesList() {
        standInSu()
        val image = fatCard("card.img")
        System.setProperty("sdcard.block", image.path)
        val activity = start()
        detect(activity)
        // Done when the progress dialog is gone (the card's checks ran) and the card is current.
        waitUntil { USB.currentDevice().get() != null && activity.supportFragmentManager.findFragmentByTag("progressDialog") == null }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.usb_info_layout).visibility)
        assertEquals(image.path, (USB.currentDevice().get()!!.blockDevice() as RootBlockDevice).path)
        // The file manager browses the card.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the menu takes no tap in its first second
        activity.findViewById<View>(R.id.card_filemanager).performClick()
        val grid = { activity.findViewById<GridView>(R.id.partitionGrid) }
        waitUntil { grid()?.childCount == 1 }
        grid().run { performItemClick(getChildAt(0), 0, 0) }
        waitUntil { names(activity.findViewById(R.id.filesRecycleView)).contains("hello.txt") }
    }

    private fun names(view: View): List<String> = when {
        view.id == R.id.text_name -> listOf((view as TextView).text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { names(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun withNoCardOrTwoCardsTheButtonSaysSeveralBlocksWereFound() {
        standInSu()
        System.setProperty("sdcard.block", "${folder.root}/*.img")
        val activity = start()
        for (cards in listOf(0, 2)) {
            repeat(cards) { card("card$it.img", ByteArray(2 shl 20)) }
            ShadowToast.reset()
            detect(activity)
            waitUntil { ShadowToast.getTextOfLatestToast() != null }
            assertEquals("Several internal SD card blocks were found", ShadowToast.getTextOfLatestToast())
            assertNull(USB.currentDevice().get())
        }
    }

    @Test
    fun theCardIsReadAndWrittenThroughTheRootShell() = runBlocking {
        standInSu()
        val bytes = Random(7).nextBytes(2 shl 20)
        val image = card("card.img", bytes)
        System.setProperty("sdcard.block", "${folder.root}/*.img")
        val found = SdcardDetector().detect() as SdcardDetector.Result.Success
        assertEquals(listOf(image.path), found.value)
        val device = RootBlockDevice(found.value.single())
        device.open()
        try {
            assertEquals(bytes.size.toLong(), device.size)
            val read = ByteArray(1000)
            assertEquals(1000, device.read(1000, read, 0, 1000))
            assertArrayEquals(bytes.copyOfRange(1000, 2000), read)
            // A write that covers parts of its first and last sectors keeps the rest of both.
            val patch = Random(8).nextBytes((1 shl 20) + 300)
            assertEquals(patch.size, device.write(400, patch, 0, patch.size))
            patch.copyInto(bytes, 400)
            assertArrayEquals(bytes, image.readBytes())
            // A read larger than the pipe holds comes whole too.
            val all = ByteArray(bytes.size)
            assertEquals(all.size, device.read(0, all, 0, all.size))
            assertArrayEquals(bytes, all)
        } finally {
            device.close()
        }
    }

    @Test
    fun aCommandThatNeverAnswersTimesOut() = runBlocking {
        standInSu()
        val device = RootBlockDevice(card("card.img", ByteArray(4096)).path)
        device.open()
        try {
            val since = System.currentTimeMillis()
            val result = device.executeCommandRetry(1, true, 500, "sleep 5", "END_OF_SLEEP", null)
            assertFalse(result.isSuccess)
            assertTrue(System.currentTimeMillis() - since < 3000)
        } finally {
            device.close()
        }
    }
}
