package com.torbera.usbfilemanager

import kotlinx.coroutines.CoroutineScope

internal class UsbResetPathSuspend(
    private val fragment: FileManagerFragment,
) : suspend CoroutineScope.() -> Unit {
    /**
     * A null browser skips its steps; the state path still becomes root.
     */
    override suspend fun invoke(it: CoroutineScope) {
        fragment.state.browser?.reset()
        fragment.state.setPath("/")
        fragment.state.browser?.currentPath?.value = "/"
    }
}
