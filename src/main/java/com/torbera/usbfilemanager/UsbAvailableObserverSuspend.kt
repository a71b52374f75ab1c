package com.torbera.usbfilemanager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class UsbAvailableObserverSuspend(
    private val usbAvailable: Boolean,
    private val fragment: FileManagerFragment,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(it: CoroutineScope) {
        // When USB is gone, clear the file, selection and focus before resetting the path.
        if (!usbAvailable) {
            fragment.state.bravaLor?.prepare()
            fragment.state.setCurrentFile(null)
            fragment.state.selection.clear()
            fragment.state.setFocusIndex(-1)
            // The path reset runs on Main, then the caller's dispatcher resumes.
            withContext(Dispatchers.Main, UsbResetPathSuspend(fragment))
        }
        // Waits until the progress host is dismissed before any reload.
        fragment.state.progressHost.awaitDismiss()
        // Reload only when the state actually changed
        if (usbAvailable != fragment.state.isLoading) {
            fragment.reloadFiles()
            fragment.state.setLoading(usbAvailable)
        }
    }
}
