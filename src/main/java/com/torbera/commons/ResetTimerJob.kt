/*
 * Works out the wait left after the last ad shown, read under AdsManager.lock, publishes it on the
 * main thread, then launches a countdown stored in AdsManager.timerJob.
 */
package com.torbera.commons

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ResetTimerJob {
    suspend operator fun invoke() {
        val currentTime = System.currentTimeMillis()
        val lastShownTime =
            synchronized(AdsManager.lock) { AdsManager.showTimes.lastOrNull() ?: 0L }
        val elapsedSeconds = (currentTime - lastShownTime) / 1_000L
        // Wait only if an ad was shown less than 3 seconds ago
        val waitSeconds =
            if (lastShownTime > 0L && elapsedSeconds < 3L) (3 - elapsedSeconds).toInt() else 0

        withContext(Dispatchers.Main) { ResetTimerUpdate(waitSeconds)() }

        // With no wait, no job starts and the timer stays at the 0 just published.
        if (waitSeconds > 0) {
            AdsManager.timerJob = AdsManager.scope.launch { TimerCountdown(waitSeconds, this)() }
        }
    }
}
