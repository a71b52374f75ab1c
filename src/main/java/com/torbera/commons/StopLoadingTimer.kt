/*
 * Stops the ad loading timer, drops its reference and sets adStatus to -1.
 */
package com.torbera.commons

fun stopLoadingTimer() {
    // Cancel before clearing so no running timer is left unreferenced.
    AdsManager.loadingTimer?.cancel()
    AdsManager.loadingTimer = null
    // Set even when no timer was running.
    AdsManager.adStatus.value = -1
}
