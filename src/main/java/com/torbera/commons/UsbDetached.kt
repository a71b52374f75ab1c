package com.torbera.commons

import android.util.Log
import com.torbera.blockdevice.usb.UsbDeviceEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun usbDetached(immediateFileChooser: Boolean) {
    withContext(Dispatchers.Main) {
        // Wait on the main thread until USB work is idle before ejecting or reconnecting.
        awaitUsbIdle()
    }

    // Ejects when a device is still held or the file chooser should not open right away; otherwise
    // only a reconnect is tried.
    if (USB.currentDevice().get() != null || !immediateFileChooser) {
        withContext(Dispatchers.Main) {
            try {
                USB.progressDialogRef().get().showDialog(
                    Utils.getStringResource(R.string.please_wait),
                    Utils.getStringResource(R.string.ejecting_usb_device_please_wait)
                )
                // Only show the dialog while the main activity is still alive
                MyMainActivity.currentActivity()?.let { activity ->
                    if (activity.isFinishing || activity.isDestroyed) {
                        // This only leaves the Main block, so the device below is still closed
                        // when no dialog is shown.
                        return@withContext
                    }

                    USB.progressDialogRef().get().attach(activity.supportFragmentManager, null)
                }
            } catch (e: Throwable) {
                Log.e(USB.logTag(), "Error showing progress dialog", e)
            }
        }
        with(USB) {
            // Close through the reference before clearing it, so the open device is released
            // rather than dropped; it is kept here so that its observer can be removed below.
            val device = currentDevice().get()
            device?.close()
            currentDevice().set(null)
            withContext(Dispatchers.Main) {
                device?.state()?.takeIf { it.hasObservers() }?.let {
                    it.removeObserver(ObserverWrapper(USB.stateObserver()))
                }
                progressDialogRef().get().dismiss()
            }
            // The screens learn that the device is gone.
            notifyDeviceChanged()
        }
    } else {
        USB.apply {
            // No device is attached: connect one if in mode 0 and a device is present
            try {
                if (usbModeRef().get() == 0 && UsbDeviceEntry.listDevices(
                        MyApplication.getApplication()
                    ).isNotEmpty()
                ) {
                    connectDevice(MyApplication.getApplication())
                } else {
                    Log.d(
                        USB.logTag(),
                        "No USB devices available or current mode is not discovery mode."
                    )
                }
            } catch (e: Throwable) {
                // A failed listing or connect is only printed and never escapes this function.
                e.printStackTrace()
            }
        }
    }
}
