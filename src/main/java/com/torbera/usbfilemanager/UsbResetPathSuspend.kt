package com.torbera.usbfilemanager

import kotlinx.coroutines.CoroutineScope

internal class UsbResetPathSuspend(
    private val fragment: FileManagerFragment,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Without a files list only its steps are skipped; the state path still becomes root.
     */
    override suspend fun invoke(it: CoroutineScope) {
        fragment.viewModel.adapter?.reset()
        fragment.viewModel.path = "/"
        fragment.viewModel.adapter?.path?.value = "/"
    }
}
