/*
 * Handles a change in USB availability. On detach it clears the navigation state and resets the
 * path on Main. Once the progress dialog closes, it reloads the files if availability changed.
 */
package com.torbera.usbfilemanager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class UsbAvailableObserverSuspend(
    private val usbAvailable: Boolean,
    private val fragment: FileManagerFragment,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(it: CoroutineScope) {
        if (!usbAvailable) {
            fragment.viewModel.worker?.prepare()
            fragment.viewModel.selectedFile = null
            fragment.viewModel.history.clear()
            fragment.viewModel.index = -1
            // The adapter reset switches to Main, since this block may run on another dispatcher.
            withContext(Dispatchers.Main, UsbResetPathSuspend(fragment))
        }
        fragment.viewModel.progressDialog.awaitDismiss()
        // Reload only when the state actually changed
        if (usbAvailable != fragment.viewModel.attached) {
            fragment.reloadFiles()
            fragment.viewModel.attached = usbAvailable
        }
    }
}
