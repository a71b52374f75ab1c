package com.torbera.usbfilemanager

import com.torbera.commons.R
import com.torbera.commons.USB
import com.torbera.commons.Utils
import bravalor.BravaLor
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import pd.y0_2

/**
 * Returns without touching the UI if USB is not reported as connected, or there are no partitions,
 * no partition is selected, or no file system is open.
 */
suspend fun FileManagerFragment.loadDirectoryCoroutine() = coroutineScope {
    if (USB.getUsbStatus().value != true) {
        return@coroutineScope
    }
    val current = USB.getPartitions()
    if ((current?.size ?: 0) > 0) {
        if (model.selectedIndex < 0) {
            return@coroutineScope
        }

        if (model.bravaLor === null) {
            return@coroutineScope
        }
        // The files view is made visible before the progress dialog is shown and before listing
        // starts.
        withContext(y0_2.e()) {
            showFilesViewCoroutine()
        }
        model.progressHost.showDialog(
            Utils.getStringResource(R.string.please_wait),
            Utils.getStringResource(R.string.reading_usb_data)
        )

        fragmentManagerOrNull()?.let {
            model.progressHost.attach(it, model.progressHost::class.java.name)
        }
        val readFileListResult = withContext(y0_2.c()) { readFileListCoroutine() }
        // A null result, a non-SUCCESS status or null data all count as failure. A null result
        // adds the text "null" after the message.
        if (readFileListResult == null || readFileListResult.status !== BravaLor.BravaLorStatus.SUCCESS || readFileListResult.data === null) {
            Utils.showDialog(
                Utils.getStringResource(R.string.error),
                Utils.getStringResource(
                    R.string.can_not_open_directory
                ) + "\n" + readFileListResult?.message,
                Utils.getStringResource(R.string.ok)
            )
        } else {
            val files = readFileListResult.data ?: ArrayList()
            showFiles(files)
        }

    }
}
