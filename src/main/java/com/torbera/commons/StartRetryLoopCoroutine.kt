/*
 * Keeps polling checkAdsReadyRetry while the scope is active.
 */
package com.torbera.commons

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun startRetryLoopCoroutine(scope: CoroutineScope) {
    while (scope.isActive) {
        val isReady = AdsManager.checkAdsReadyRetry()
        // A ready result waits 28000 ms before the next check, and a not-ready result waits 3000
        // ms.
        val delayTime = if (isReady) 28000L else 3000L
        delay(delayTime)
    }
}
