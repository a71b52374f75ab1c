/*
 * Shows a progress dialog, looks for the SD card block device and mounts it through USB, reporting
 * each failure with a toast. The dialog is shown first and dismissed at the end. Toasts are
 * switched onto the main dispatcher, while the rest runs on the caller's dispatcher.
 */
package com.torbera.usbfilemanager

import com.torbera.commons.ProgressDialog
import com.torbera.commons.R
import com.torbera.commons.ToastUtils
import com.torbera.commons.USB
import com.torbera.commons.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import shell.RootBlockDevice
import shell.SdcardDetector

suspend fun MainActivity.mountSdcard() {
    val pd = ProgressDialog.newInstance().apply {
        showDialog(
            Utils.getStringResource(R.string.please_wait),
            Utils.getStringResource(R.string.mounting_sdcard)
        )
    }

    pd.show(supportFragmentManager, "progressDialog")

    // Failure carries an error value, and Success carries the list of found devices in value.
    val result = SdcardDetector().detect()
    when (result) {
        is SdcardDetector.Result.Failure -> {
            withContext(Dispatchers.Main) {
                ToastUtils.showToast(
                    Utils.getStringResource(R.string.failed_to_detect_sdcard) + "\n error 0x4 : " + result.error
                )
            }
        }

        is SdcardDetector.Result.Success -> {
            // Only exactly one device is mounted; an empty list also falls to the else branch and
            // shows the multiple-blocks message.
            if (result.value.size == 1) {
                val blockDevice = RootBlockDevice(result.value.first())
                // The device is opened before mountBlockDevice runs. An exception from either call
                // is caught and shown as error 0x3 with its message.
                try {
                    blockDevice.open()

                    USB.mountBlockDevice(blockDevice)
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        ToastUtils.showToast(
                            Utils.getStringResource(R.string.failed_to_detect_sdcard) + "\n error 0x3 : " + e.message
                        )
                    }
                }
            } else {
                withContext(Dispatchers.Main) {
                    ToastUtils.showToast(
                        Utils.getStringResource(R.string.text_mount_sdcard_multiple_internal_blocks)
                    )
                }
            }
        }
    }

    // Runs after every branch of the when, so the dialog closes after any toast or mount.
    pd.dismiss()
}
