/*
 * Reveals the banner card, then after 1.5 seconds shows the banner view and asks Appodeal to
 * display the banner.
 */
package com.torbera.commons

import android.view.View
import com.appodeal.ads.Appodeal
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun bannerRevealCoroutine(activity: MyMainActivity): Boolean {
    AdsManager.bannerCard?.visibility = View.VISIBLE
    AdsManager.bannerCard?.let { AdsManager.revealCard(it, 60, 500L) }
    delay(1500.toDuration(DurationUnit.MILLISECONDS))
    AdsManager.bannerView?.visibility = View.VISIBLE
    if (!AdsManager.isAdFree()) {
        // Launched on AdsManager.scope so the caller does not wait the extra two seconds before
        // bannerReady flips.
        AdsManager.scope.launch {
            delay(2000.toDuration(DurationUnit.MILLISECONDS))
            AdsManager.bannerReady = true
        }
    }
    return Appodeal.show(activity, Appodeal.BANNER_VIEW)
}
