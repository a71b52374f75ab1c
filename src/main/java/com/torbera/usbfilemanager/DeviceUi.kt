/*
 * Wires the main screen's device controls. The info panel is redrawn whenever USB availability
 * changes, and Eject goes through ejectUnlessBusy on the activity's lifecycle scope. A picked
 * image file goes to onDeviceImagePicked. showDeviceDialog then offers that image, either taking
 * it into use or closing its writer.
 */
package com.torbera.usbfilemanager

import android.text.format.Formatter
import android.view.View
import android.widget.TextView
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.lifecycleScope
import com.torbera.commons.MyApplication
import com.torbera.commons.USB
import com.torbera.commons.Utils
import java.io.File
import kotlinx.coroutines.launch
import storage.BlockDeviceWriter
import storage.UriBlockDevice

/**
 * The device side of the main screen: the USB info panel follows the current device, Eject asks the
 * screen on top (ejectUnlessBusy), and Pick image offers a picked image file as the device.
 */
fun MainActivity.setupDeviceUi() {
    // Each change redraws the panel, and the current device is read again each time instead of
    // using the observed value.
    USB.usbAvailableState().observe(this) { showUsbInfo() }
    // Launched on lifecycleScope because ejectUnlessBusy suspends; the job is cancelled when the
    // activity is destroyed.
    findViewById<View>(R.id.btnEject).setOnClickListener { lifecycleScope.launch { ejectUnlessBusy() } }
    findViewById<View>(R.id.btn_pick_img).setOnClickListener {
        Utils.requestItems("rw") { onDeviceImagePicked(it) }
    }
}

/** Shows the current device's name, size, write mode and the SELinux state, or "no device". */
fun MainActivity.showUsbInfo() {
    val device = USB.currentDevice().get()
    findViewById<View>(R.id.usb_info_layout).visibility = if (device != null) View.VISIBLE else View.GONE
    findViewById<View>(R.id.tv_no_device).visibility = if (device != null) View.GONE else View.VISIBLE
    // The panels are toggled before this return, so the no-device text is shown even when there is
    // no device.
    device ?: return
    findViewById<TextView>(R.id.tv_usb_name).text = device.name
    // A device without a block device shows a size of 0 bytes.
    findViewById<TextView>(R.id.tv_usb_size).text = Formatter.formatFileSize(this, device.blockDevice()?.size ?: 0L)
    findViewById<TextView>(R.id.tv_rw_mode).text = getString(if (device.readOnly) R.string.read_only else R.string.read_write)
    // Any read failure becomes null, which shows the unknown state.
    val enforce = runCatching { File("/sys/fs/selinux/enforce").readText().trim() }.getOrNull()
    findViewById<TextView>(R.id.tv_se_stat).text = getString(
        when (enforce) {
            "1" -> R.string.selinux_enforcing
            "0" -> R.string.selinux_permissive
            else -> R.string.selinux_unknown
        }
    )
}

/** The device dialog: offers the picked image of [writer] as the current device (OK) or closes it. */
fun showDeviceDialog(writer: BlockDeviceWriter) {
    val app = MyApplication.getApplication()
    // An image opened by URI shows its document name. Any other device, or a URI without a name,
    // falls back to the writer's toString.
    val name = (writer.device() as? UriBlockDevice)?.let { DocumentFile.fromSingleUri(app, it.uri)?.name } ?: writer.toString()
    // OK hands the writer to useImageAsDevice; cancel closes it through discardImage.
    Utils.showDialog(
        title = Utils.getStringResource(R.string.use_image_as_device),
        message = name + "\n" + Formatter.formatFileSize(app, writer.device().size),
        positiveText = Utils.getStringResource(R.string.ok),
        negativeText = Utils.getStringResource(R.string.cancel),
        onPositive = { useImageAsDevice(writer) },
        onNegative = { discardImage(writer) }
    )
}
