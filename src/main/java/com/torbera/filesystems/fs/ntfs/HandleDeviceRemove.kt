/*
 * Handles device removal by stopping the worker, and HandleDeviceRemove exposes this as a suspend
 * function of CoroutineScope.
 */
package com.torbera.filesystems.fs.ntfs

import kotlinx.coroutines.CoroutineScope

internal suspend fun Ntfs.handleDeviceRemove() {
    stopWorker()
}

internal class HandleDeviceRemove : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = Ntfs.handleDeviceRemove()
}
