/*
 * Counts down once a second from the given seconds, publishing each remaining value and then 0; a
 * start of zero or less publishes only 0.
 */
package com.torbera.commons

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlin.time.Duration.Companion.milliseconds

internal class TimerCountdown(
    private val seconds: Int,
    private val scope: CoroutineScope
) {
    suspend operator fun invoke() {
        var currentWait = seconds
        while (currentWait > 0) {
            // Throws if the scope was cancelled, so the final 0 is then not written.
            scope.ensureActive()
            AdsManager.timerSeconds.value = currentWait
            delay(1000.milliseconds)
            currentWait--
        }
        AdsManager.timerSeconds.value = 0
    }
}
