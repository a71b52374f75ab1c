/*
 * Throws OperationCanceledException if IsoUtils reports running, then polls every 100 ms until the
 * application stops running, and throws unless the caller's file block device is set and ready.
 */
package com.torbera.commons

import app.resources.OperationCanceledException
import kotlin.jvm.internal.Ref
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import storage.FileBlockDevice

suspend fun mainDeviceWaiter(fileBlockDevice: Ref.ObjectRef<FileBlockDevice?>) {
    if (IsoUtils.isRunning()) {
        throw OperationCanceledException()
    }
    while (MyApplication.getInstance()
            .isRunning()
    ) {
        delay(100.milliseconds)
    }
    if (fileBlockDevice.element == null || !fileBlockDevice.element!!.isReady()) {
        throw Exception("Main file block device is not available")
    }
}
