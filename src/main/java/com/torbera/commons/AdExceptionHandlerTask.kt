package com.torbera.commons

import kotlinx.coroutines.delay

/**
 * Task run by the ad exception handler: waits for initialization, pauses ten seconds,
 * then reports the ad exception. Any failure ends the task silently.
 */
internal object AdExceptionHandlerTask {

    suspend fun run() {
        try {
            AdsManager.waitForInitialization()
            // Any failure while waiting or delaying, including cancellation, skips the report
            // entirely.
            delay(10_000)
        } catch (_: Throwable) {
            return
        }
        try {
            AdsManager.reportAdException()
        } catch (_: Throwable) {
        }
    }
}
