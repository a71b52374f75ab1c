/*
 * Makes a writer the viewer's current device by storing it in infoLiveData; a suspending caller
 * waits until it is set.
 */
package com.torbera.usbfilemanager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import storage.BlockDeviceWriter

suspend fun FsViewerFragment.publishDevice(writer: BlockDeviceWriter) {
    // Sets the device on the main dispatcher, whatever context the caller uses.
    withContext(Dispatchers.Main) {
        viewModel.infoLiveData.value = writer
    }
}
