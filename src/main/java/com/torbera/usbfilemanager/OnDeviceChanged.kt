/*
 * Keeps the file viewer in step with the current device. A lost device resets navigation to root,
 * and the list reloads whenever availability flips.
 */
package com.torbera.usbfilemanager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import storage.BlockDeviceWriter

suspend fun FsViewerFragment.onDeviceChanged(writer: BlockDeviceWriter?) {
    // A missing device, or one whose availability is not true, clears selection, history and path
    // back to root.
    if (writer == null || writer.availability.value != true) {
        viewModel.worker?.prepare()
        viewModel.selectedFile = null
        viewModel.history.clear()
        viewModel.index = -1
        withContext(Dispatchers.Main) {
            viewModel.adapter?.reset()
            viewModel.path = "/"
            viewModel.adapter?.path?.value = "/"
        }
    }
    // Waits for the progress dialog to close before availability is compared.
    viewModel.progressDialog.awaitDismiss()
    val isAvailable = writer != null && writer.availability.value == true
    // Reload only when availability changed; the stored flag still holds the old value during
    // reloadFiles.
    if (isAvailable != viewModel.attached) {
        // Example: attached is false and the device is now available, so the list reloads and
        // attached becomes true; the same call again reloads nothing.
        reloadFiles()
        viewModel.attached = isAvailable
    }
}
