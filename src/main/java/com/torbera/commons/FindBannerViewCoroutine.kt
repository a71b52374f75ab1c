/*
 * Binds AdsManager.bannerView to the activity's view with bannerViewId. That id must be set
 * beforehand, or the !! throws.
 */
package com.torbera.commons

import com.appodeal.ads.Appodeal
import com.appodeal.ads.BannerView

internal suspend fun findBannerViewCoroutine(activity: MyMainActivity) {
    // Looks the view up only once, and registers the id only if the view was found.
    if (AdsManager.bannerView == null) {
        AdsManager.bannerView = activity.findViewById<BannerView>(AdsManager.bannerViewId!!)
        if (AdsManager.bannerView != null) Appodeal.setBannerViewId(AdsManager.bannerViewId!!)
    }
}
