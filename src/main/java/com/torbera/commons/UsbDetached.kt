package com.torbera.commons

import android.util.Log
import androidx.lifecycle.Observer
import com.torbera.blockdevice.usb.UsbDeviceEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun usbDetached(immediateFileChooser: Boolean) {
    USB.logTag()
    withContext(Dispatchers.Main) {
        // Wait on the main thread until USB work is idle before ejecting or reconnecting.
        awaitUsbIdle()
    }

    // Ejects when a device is still held or the file chooser should not open right away; otherwise
    // only a reconnect is tried.
    if (USB.usbDeviceRef().get() != null || !immediateFileChooser) {
        withContext(Dispatchers.Main) {
            try {
                USB.progressDialogRef().get().setProgressText(
                    USB.getString(R.string.please_wait),
                    USB.getString(R.string.ejecting_usb_device_please_wait)
                )
                // Only show the dialog while the main activity is still alive
                MyMainActivity.currentActivity()?.let { activity ->
                    if (activity.isFinishing || activity.isDestroyed) {
                        // This only leaves the Main block, so the device below is still closed
                        // when no dialog is shown.
                        return@withContext
                    }

                    USB.progressDialogRef().get().showDialog(activity.supportFragmentManager, null)
                }
            } catch (e: Throwable) {
                Log.e(USB.logTag(), "Error showing progress dialog", e)
            }
        }
        with(USB) {
            // Close through the reference before clearing it, so the open device is released
            // rather than dropped.
            usbDeviceRef().get()?.close()
            usbDeviceRef().set(null)
            withContext(Dispatchers.Main) {
                usbDeviceRef().get()?.stateSource()?.stateLiveData()?.takeIf { it.hasObservers() }?.let {
                    USB.logTag()
                    it.removeObserver(Observer(USB.deviceStateObserver()))
                }
                progressDialogRef().get().dismissDialog()
            }
        }
    } else {
        USB.apply {
            // No device is attached: connect one if in mode 0 and a device is present
            try {
                if (usbModeRef().get() == 0 && UsbDeviceEntry.availableDevices(
                        MyApplication.appContext()
                    ).isNotEmpty()
                ) {
                    connectDevice(MyApplication.appContext())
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
