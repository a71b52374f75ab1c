/*
 * Suspends the caller until the user picks a USB device from a dialog and returns that entry. Each
 * row shows the manufacturer, product and device name. A dialog still held in
 * USB.selectionDialogRef is dismissed first. The new dialog is stored there after show, so
 * dismissOnUsbDetached can close it. Cancel, or any dismiss before a pick, cancels the coroutine.
 */
package com.torbera.commons

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import com.torbera.blockdevice.usb.UsbDeviceEntry
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun showDeviceSelectionDialog(
    context: Context,
    devices: List<UsbDeviceEntry>
): UsbDeviceEntry {
    return suspendCancellableCoroutine { cont ->
        if (USB.selectionDialogRef().get()!= null) {
            try {
                (USB.selectionDialogRef().get())?.dismiss()
            } catch (_: Throwable) {

            }
            USB.selectionDialogRef().set(null)
        }
        // Set by both buttons, so the dismiss listener does not also cancel a continuation that
        // was already resumed or cancelled.
        val resumed = AtomicBoolean(false)
        val builder = AlertDialog.Builder(context, R.style.MyDialogTheme).
            setTitle(Utils.getStringResource(R.string.select_usb_device))

        val deviceNames = devices.map {
            "${it.usbDevice.manufacturerName ?: "Unknown"} ${it.usbDevice.productName ?: "Unknown"}\n${it.usbDevice.deviceName}"
        }.toTypedArray()

        val adapter = DeviceListAdapter(context, deviceNames)

        // which is the row index; it matches devices because deviceNames keeps the same order.
        builder.setAdapter(adapter, { _, which ->
            cont.resume(devices[which])
            resumed.set(true)
        })

        builder.setNegativeButton(Utils.getStringResource(R.string.cancel), { _, _ ->
            resumed.set(true)
            cont.cancel()
        })

        val dialog = builder.create()
        dialog.setOnShowListener({ _ ->
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.let {
                it.setTextColor(ContextCompat.getColor(context, R.color.red))
                it.setBackgroundColor(Color.TRANSPARENT)
            }
        })

        // Prevent outside dismiss by default
        dialog.setCancelable(false)
        // Dismissed from outside (another dialog, a detached device): the caller is cancelled.
        dialog.setOnDismissListener { if (!resumed.get()) cont.cancel() }
        // If the caller's coroutine is cancelled, a dialog still on screen is closed.
        cont.invokeOnCancellation {
            if (dialog.isShowing) {
                dialog.dismiss()
            }
        }

        dialog.show()
        USB.selectionDialogRef().set(dialog)
    }
}
