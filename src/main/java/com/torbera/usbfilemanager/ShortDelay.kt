/*
 * Pauses the calling coroutine for a fixed 100 milliseconds.
 */
package com.torbera.usbfilemanager

import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay

private suspend fun shortDelay() {
    // Suspends for 100 ms without blocking the thread; cancelling the coroutine ends the wait.
    delay(100.milliseconds)
}
