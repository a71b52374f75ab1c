/*
 * Suspends the calling coroutine for 100 milliseconds without blocking its thread.
 */
package com.torbera.commons

import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay

suspend fun extractProgressDelayCoroutine() {
    delay(100.milliseconds)
}
