/*
 * Sets coin-ad availability: only when enabled and fewer than five coin ads were watched, with
 * null counted as zero.
 */
package com.torbera.commons

internal class CoinsAdsStatusUpdate(private val enabled: Boolean) {
    operator fun invoke() {
        AdsManager.coinsAdsAvailable.value = enabled && (CoinsManager.coinsAdsWatched.value ?: 0) < 5
    }
}
