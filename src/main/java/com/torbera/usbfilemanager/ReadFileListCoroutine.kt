/*
 * Lists the files at viewModel.path through viewModel.worker and returns null when no worker is
 * set.
 */
package com.torbera.usbfilemanager

import bravalor.ConversionResult
import bravalor.UsbFile
import kotlinx.coroutines.coroutineScope
import java.util.ArrayList

suspend fun FileScreen.readFileListCoroutine(): ConversionResult<ArrayList<UsbFile>>? = coroutineScope {
    viewModel.worker?.let {
        return@coroutineScope it.listFiles(viewModel.path)
    }
    return@coroutineScope null
}
