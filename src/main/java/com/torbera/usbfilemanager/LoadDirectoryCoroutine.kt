/*
 * Opens the current folder of the chosen USB partition and shows its files. It returns silently
 * unless USB is available, a partition exists, an index is chosen and a worker is set. It then
 * switches to the file view, shows a progress dialog, lists files on the IO dispatcher, and
 * finally displays them or shows an error.
 */
package com.torbera.usbfilemanager

import com.torbera.commons.R
import com.torbera.commons.USB
import com.torbera.commons.Utils
import bravalor.BravaLor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

suspend fun FileManagerFragment.loadDirectoryCoroutine() = coroutineScope {
    if (USB.usbAvailableState().value != true) {
        return@coroutineScope
    }
    // Null or zero partitions skip everything, with no message or view change.
    if ((USB.getPartitions()?.size ?: 0) > 0) {
        if (viewModel.index < 0) {
            return@coroutineScope
        }

        if (viewModel.worker === null) {
            return@coroutineScope
        }
        // The view switch runs on the main dispatcher, where view changes belong.
        withContext(Dispatchers.Main) {
            showFilesViewCoroutine()
        }
        viewModel.progressDialog.showDialog(
            Utils.getStringResource(R.string.please_wait),
            Utils.getStringResource(R.string.reading_usb_data)
        )

        fragmentManagerOrNull()?.let {
            viewModel.progressDialog.attach(it, viewModel.progressDialog::class.java.name)
        }
        // A null result means viewModel.worker was null when the listing started.
        val readFileListResult = withContext(Dispatchers.IO) { readFileListCoroutine() }
        // Any non-success status or null data counts as a failure, and the worker's message is
        // added under the error text.
        if (readFileListResult == null || readFileListResult.status !== BravaLor.BravaLorStatus.SUCCESS || readFileListResult.data === null) {
            Utils.showDialog(
                Utils.getStringResource(R.string.error),
                Utils.getStringResource(
                    R.string.can_not_open_directory
                ) + "\n" + readFileListResult?.message,
                Utils.getStringResource(R.string.ok)
            )
        } else {
            displayFiles(readFileListResult.data)
        }

    }
}
