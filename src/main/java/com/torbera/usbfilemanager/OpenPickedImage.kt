/*
 * Turns the result of opening a picked image into the viewer's current device. A success with a
 * value is wrapped in a BlockDeviceWriter, prepared, and published to infoLiveData on the main
 * thread. A failure clears the device and, when a message came back, shows an open-file error
 * after the progress dialog closes. A cancel only waits for that dialog to close.
 */
package com.torbera.usbfilemanager

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.torbera.commons.R
import com.torbera.commons.Utils
import bravalor.ConversionResult
import bravalor.BravaLor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import storage.BlockDeviceWriter
import storage.UriBlockDevice

/**
 * Any exception is printed and recorded in Crashlytics, never rethrown.
 */
internal suspend fun FsViewerFragment.openPickedImage(result: ConversionResult<UriBlockDevice>) {
    try {
        when (result.status) {
            BravaLor.BravaLorStatus.SUCCESS -> {
                // A SUCCESS result with a null value leaves the device LiveData unchanged.
                if (result.value != null) {
                    // LiveData.value may only be set on the main thread.
                    withContext(Dispatchers.Main) {
                        val deviceLiveData = viewModel.infoLiveData
                        var error = false
                        // If prepare() throws, an error dialog is shown and the device is cleared
                        // instead of published.
                        val newValue = try {
                            // Reads result.value again; the check above found it non-null.
                            BlockDeviceWriter(result.value!!).apply {
                                // prepare runs before publishing, so observers never receive an
                                // unprepared writer.
                                prepare()
                            }
                        } catch (e: Exception) {
                            error = true
                            Utils.showDialog(
                                Utils.getStringResource(R.string.error),
                                Utils.getStringResource(R.string.error_open_file),
                                Utils.getStringResource(R.string.ok)
                            )
                            null
                        }
                        // Either way the LiveData is written once: with the prepared writer, or
                        // with null after the error dialog.
                        if (!error) {
                            deviceLiveData.value = newValue
                        } else {
                            deviceLiveData.value = null
                        }
                    }
                }
            }
            BravaLor.BravaLorStatus.FAILED -> {
                withContext(Dispatchers.Main) {
                    viewModel.infoLiveData.value = null
                    // The device is cleared on every failure, but the dialog appears only when a
                    // message came back.
                    if (!result.message.isNullOrEmpty()) {
                        // The error dialog appears only after the progress dialog is gone.
                        viewModel.progressDialog.awaitDismiss()
                        Utils.showDialog(
                            Utils.getStringResource(R.string.error),
                            Utils.getStringResource(R.string.error_open_file),
                            Utils.getStringResource(R.string.ok)
                        )
                    }
                }
            }
            // A cancelled open leaves the device LiveData as it was.
            BravaLor.BravaLorStatus.CANCELED -> {
                viewModel.progressDialog.awaitDismiss()
            }
        }
    } catch (e: Exception) {
        // The function then returns normally, so callers can't tell a caught failure from a
        // success.
        e.printStackTrace()
        FirebaseCrashlytics.getInstance().recordException(e)
    }
}
