/*
 * Tests USB handling with emulated sticks: one or two attached sticks, detaching, ejecting, a
 * picked image used as the device, a failed read test and drives flagged as bad. UsbStick is set
 * up, or the app is reset, before MainActivity starts, so the app sees the sticks when it starts.
 * Results are checked through the USB singletons (currentDevice, the dialog refs and the
 * availability state), the info panel's views, toasts and the stick's claimed flag. Every check
 * waits on idleUntil because opening a device finishes off the main thread.
 */
package com.torbera.usbfilemanager

import app.idleUntil
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.text.format.Formatter
import android.view.View
import android.widget.TextView
import com.torbera.commons.BaseFragment
import com.torbera.commons.USB
import host.HostDocumentsProvider
import host.UsbStick
import java.io.File
import java.io.RandomAccessFile
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Sticks found, chosen, opened, shown, checked and ejected; a picked image as the device. */
@RunWith(RobolectricTestRunner::class)
class UsbTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var activity: MainActivity

    /** A screen that is busy (a copy runs) while [busy] is set. */
    class BusyScreen : BaseFragment() {
        /**
         * Starts busy, so a new screen refuses to be left until a test clears this.
         */
        var busy = true
        override fun canLeave() = !busy
    }

    @Before
    fun reset() = UsbStick.resetApp()

    /**
     * The bytes are seeded with the size, so images of equal size have equal contents; a size of 0
     * gives an empty file.
     */
    private fun image(name: String, size: Int = 4 shl 20) =
        File(folder.root, name).apply { writeBytes(Random(size).nextBytes(size)) }

    private fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * The cast keeps a null, so callers can test for a missing dialog.
     */
    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?
    private fun currentName() = USB.currentDevice().get()?.name

    @Test
    fun oneAttachedStickIsOpenedShownAndReadAndWrittenThroughTheApp() {
        val file = image("stick.img")
        UsbStick(file, product = "Flash Disk").attach()
        start()
        idleUntil("the stick") { shown(R.id.usb_info_layout) }
        // The name shown is "Host " followed by the product.
        assertEquals("Host Flash Disk", text(R.id.tv_usb_name))
        assertEquals(Formatter.formatFileSize(activity, file.length()), text(R.id.tv_usb_size))
        assertFalse(shown(R.id.tv_no_device))

        // Unaligned reads and writes reach the right bytes of the stick.
        val device = USB.currentDevice().get()!!.blockDevice()!!
        // Offset 1,000,001 is 65 bytes into a 512-byte sector, so the read starts and ends inside
        // sectors and is compared with bytes 1,000,001 to 1,070,001 of the file.
        val read = ByteArray(70_000)
        assertEquals(read.size, device.read(1_000_001, read, 0, read.size))
        assertArrayEquals(file.readBytes().copyOfRange(1_000_001, 1_070_001), read)
        // 1,500 seeded bytes written at 513 cover bytes 513 to 2,012, one byte into sector 1
        // through part of sector 3; the file itself is read back to check them.
        val written = Random(7).nextBytes(1_500)
        assertEquals(written.size, device.write(513, written, 0, written.size))
        assertArrayEquals(written, RandomAccessFile(file, "r").use { ByteArray(1_500).also { b -> it.seek(513); it.readFully(b) } })
    }

    @Test
    fun withTwoSticksTheDialogListsBothAndTheChosenOneBecomesCurrent() {
        UsbStick(image("a.img"), product = "First").attach()
        UsbStick(image("b.img"), product = "Second").attach()
        start()
        // With two sticks attached, the app asks which one to open instead of taking one.
        idleUntil("the selection dialog") { USB.selectionDialogRef().get()?.isShowing == true }
        val dialog = USB.selectionDialogRef().get()!!
        val rows = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }
        assertEquals(2, rows.size)
        assertTrue(rows[0].startsWith("Host First") && rows[1].startsWith("Host Second"))
        // Position 1 is the second stick.
        dialog.listView.performItemClick(null, 1, 1)
        idleUntil("the chosen stick") { shown(R.id.usb_info_layout) }
        assertEquals("Host Second", currentName())
        assertEquals("Host Second", text(R.id.tv_usb_name))
    }

    @Test
    fun aStickDetachedWhileTheDialogShowsClosesItAndTheOtherOneIsOpened() {
        UsbStick(image("a.img"), product = "First").attach()
        val second = UsbStick(image("b.img"), product = "Second").apply { attach() }
        start()
        idleUntil("the selection dialog") { USB.selectionDialogRef().get()?.isShowing == true }
        val dialog = USB.selectionDialogRef().get()!!
        // Detaching one stick while the choice is showing closes the dialog, and the stick still
        // attached is opened.
        second.detach()
        idleUntil("the remaining stick") { shown(R.id.usb_info_layout) }
        assertFalse(dialog.isShowing)
        assertEquals("Host First", currentName())
    }

    @Test
    fun aDetachedStickIsClosedAndThePanelReset() {
        val stick = UsbStick(image("stick.img")).apply { attach() }
        start()
        idleUntil("the stick") { shown(R.id.usb_info_layout) }
        stick.detach()
        idleUntil("the reset panel") { shown(R.id.tv_no_device) }
        assertFalse(shown(R.id.usb_info_layout))
        assertNull(USB.currentDevice().get())
        // The availability state reads false once the stick is gone.
        assertEquals(false, USB.usbAvailableState().value)
    }

    @Test
    fun ejectIsRefusedWhileAScreenIsBusyAndOtherwiseClosesTheStick() {
        val stick = UsbStick(image("stick.img")).apply { attach() }
        start()
        idleUntil("the stick") { shown(R.id.usb_info_layout) }
        val screen = BusyScreen()
        // Puts the busy screen on top, so the eject has to ask it first.
        activity.showFragmentSafely(screen)

        activity.findViewById<View>(R.id.btnEject).performClick()
        idleUntil("the toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.please_wait_for_the_operation_to_complete), ShadowToast.getTextOfLatestToast())
        // The refused eject leaves the stick claimed and its panel shown.
        assertTrue(stick.claimed)
        assertTrue(shown(R.id.usb_info_layout))

        screen.busy = false
        // Once the screen is no longer busy, the same tap ejects and releases the stick.
        activity.findViewById<View>(R.id.btnEject).performClick()
        idleUntil("the eject") { shown(R.id.tv_no_device) }
        assertNull(USB.currentDevice().get())
        assertFalse(stick.claimed)
    }

    @Test
    fun aPickedImageBecomesTheDeviceAndASecondPickIsRefusedWhileItIsCurrent() {
        HostDocumentsProvider.install(folder.root)
        val empty = image("empty.img", 0)
        val first = image("first.img")
        val second = image("second.img")
        start()
        idleUntil("the start") { shown(R.id.tv_no_device) }
        // Taps the image button, answers the picker with the file, waits for a dialog naming the
        // file and confirms it.
        fun pick(file: File) {
            activity.findViewById<View>(R.id.btn_pick_img).performClick()
            val started = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(HostDocumentsProvider.documentUri(file)))
            idleUntil("the device dialog") { latestDialog()?.isShowing == true && "${shadowOf(latestDialog()!!).message}".contains(file.name) }
            latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // An empty image can not be made the device: its failure is shown.
        pick(empty)
        idleUntil("the error") { latestDialog()?.isShowing == true && "${shadowOf(latestDialog()!!).message}".startsWith(activity.getString(R.string.can_not_open_partition)) }
        assertNull(USB.currentDevice().get())

        pick(first)
        idleUntil("the picked image") { shown(R.id.usb_info_layout) }
        assertEquals("first.img", text(R.id.tv_usb_name))

        // The picker and the confirm dialog still appear; only confirming is refused, with a
        // toast, and the first image stays current.
        pick(second)
        idleUntil("the refusal") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.please_eject_current_device_first), ShadowToast.getTextOfLatestToast())
        assertEquals("first.img", currentName())
    }

    @Test
    fun aStickThatFailsItsReadTestIsNotMadeCurrentAndTheFailureIsShown() {
        // This stick fails the read test run on it when it is opened.
        UsbStick(image("broken.img"), failing = true).attach()
        start()
        idleUntil("the failure dialog") { USB.failureDialogShown().get() }
        assertEquals(
            "Failed to read/write block device : " + activity.getString(R.string.test_usb_fail_msg) + " Err (1)",
            shadowOf(USB.failureDialogRef().get()).message.toString()
        )
        assertNull(USB.currentDevice().get())
        assertTrue(shown(R.id.tv_no_device))
    }

    @Test
    fun aStickNamedAsAKnownBadDriveGetsTheWarningWhoseEjectClosesIt() {
        // An empty manufacturer and this product name mark the stick as a known bad drive.
        val stick = UsbStick(image("udisk.img"), manufacturer = "", product = "UDisk 2.0").apply { attach() }
        start()
        idleUntil("the warning") { latestDialog()?.isShowing == true }
        assertEquals(activity.getString(R.string.bad_device_detected_msg, "UDisk 2.0"), shadowOf(latestDialog()!!).message.toString())
        // The warning's positive button ejects the stick and releases it.
        latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil("the eject") { shown(R.id.tv_no_device) }
        assertFalse(stick.claimed)
    }

    @Test
    fun aStickHoldingLessThanItReportsFailsTheCapacityCheck() {
        // The stick reports 64 × 2048 = 131,072 blocks; at 512 bytes each that would be 64 MiB,
        // but the image holds 4 MiB.
        UsbStick(image("fake.img"), reportedBlocks = 64L * 2048).attach()
        start()
        idleUntil("the warning") { latestDialog()?.isShowing == true }
        assertEquals(activity.getString(R.string.bad_device_detected_msg2), shadowOf(latestDialog()!!).message.toString())
    }
}
