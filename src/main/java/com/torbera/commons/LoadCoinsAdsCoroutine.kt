/*
 * Clears the loading flag first, waits for the loading delay, then loads the coin ads.
 */
package com.torbera.commons

suspend fun loadCoinsAdsCoroutine() {
    AdsManager.loadingState.value = false
    
    AdsManager.awaitLoadingDelay()
    
    AdsManager.loadCoinsAds()
}
