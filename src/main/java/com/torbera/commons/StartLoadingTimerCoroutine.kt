/*
 * Waits for the loading delay, then stores the result of starting LoadingTimer(46000L) in
 * AdsManager.
 */
package com.torbera.commons

suspend fun startLoadingTimerCoroutine() {
    AdsManager.awaitLoadingDelay()
    AdsManager.loadingTimer = LoadingTimer(46000L).start()
}
