/*
 * Waits until a USB device can be looked up, then stores it in the caller's ref. It throws
 * OperationCanceledException when IsoUtils.isRunning() is true, waits while the application is
 * paused, and then sets deviceRef from USB.findDevice().
 */
package com.torbera.commons

import app.resources.OperationCanceledException
import kotlin.jvm.internal.Ref
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import storage.BlockDevice

suspend fun waitForUsb(
    deviceRef: Ref.ObjectRef<BlockDevice>,
) {
    // Checked once, before any waiting.
    if (IsoUtils.isRunning()) {
        throw OperationCanceledException()
    }

    // Wait while the app is paused
    while (MyApplication.getInstance().paused) {
        // Polls every 100 ms and continues only once paused is false.
        delay(100.milliseconds)
    }

    // The device lookup runs only after the cancellation check and the wait have both passed.
    deviceRef.element = USB.findDevice()
}
