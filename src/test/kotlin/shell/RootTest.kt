package shell

import android.os.Looper
import android.view.View
import app.shell.RootTools
import com.torbera.commons.Utils
import com.torbera.usbfilemanager.MainActivity
import com.torbera.usbfilemanager.R
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import kotlin.random.Random

/** Root (J9) from the buttons, with the `su` stand-in (stubs/su) and card images on this machine. */
@RunWith(RobolectricTestRunner::class)
class RootTest {
    @get:Rule val folder = TemporaryFolder()
    private val noSu = System.getProperty("root.su")

    private fun standInSu() = System.setProperty("root.su", File("../stubs/su").absolutePath)

    @Before
    fun forget() {
        // The preferences outlive a test: start each without the answer of the last root check.
        Utils.prefs.edit().remove("has_su").commit()
    }

    @After
    fun stop() {
        // The shared shell outlives a test: end it so that later tests start without su.
        if (System.getProperty("root.su") != noSu) {
            runBlocking { RootTools.ExecuteCommandContinuation(1, false, 0, "exit", "", null)(this) }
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
        waitUntil { Utils.prefs.contains("has_su") }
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
    fun theStandInSuShowsTheRootControls() {
        standInSu()
        val activity = start()
        assertTrue(Utils.prefs.getBoolean("has_su", false))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.mode_layout).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_grant_su).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_detect_sdcard).visibility)
    }

    @Test
    fun theCardIsReadAndWrittenThroughTheRootShell() = runBlocking {
        standInSu()
        val bytes = Random(7).nextBytes(64 * 1024)
        val image = card("card.img", bytes)
        System.setProperty("sdcard.block", "${folder.root}/*.img")
        val found = SdcardDetector().detect() as SdcardDetector.Result.Success
        assertEquals(listOf(image.path), found.value)
        val device = FsResult(found.value.single())
        device.open()
        try {
            assertEquals(bytes.size.toLong(), device.size)
            val read = ByteArray(1000)
            assertEquals(1000, device.read(1000, read, 0, 1000))
            assertArrayEquals(bytes.copyOfRange(1000, 2000), read)
            // A write that covers parts of two sectors keeps the rest of both.
            val patch = ByteArray(300) { 0x5A }
            assertEquals(300, device.write(400, patch, 0, 300))
            patch.copyInto(bytes, 400)
            assertArrayEquals(bytes, image.readBytes())
        } finally {
            device.close()
        }
    }
}
