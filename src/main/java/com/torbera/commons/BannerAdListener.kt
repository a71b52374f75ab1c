/*
 * Forwards Appodeal banner callbacks to AdsManager. A load completes the awaited bannerDeferred
 * with true and a failed load with false, expiry marks the banner view type expired, and clicks
 * and show results are ignored.
 */
package com.torbera.commons

import com.appodeal.ads.Appodeal
import com.appodeal.ads.BannerCallbacks

/** Banner ad listener. */
class BannerAdListener : BannerCallbacks {
    override fun onBannerLoaded(height: Int, isPrecache: Boolean) {
        // Null when no load is awaited. A deferred completes only once, so later callbacks cannot
        // change the first result.
        AdsManager.bannerDeferred?.complete(true)
    }

    override fun onBannerFailedToLoad() {
        AdsManager.bannerDeferred?.complete(false)
    }

    override fun onBannerExpired() {
        AdsManager.markExpired(Appodeal.BANNER_VIEW)
    }

    override fun onBannerClicked() {
    }

    override fun onBannerShown() {
        // no-op
    }

    override fun onBannerShowFailed() {
        // no-op
    }
}
