/*
 * Hides the banner and MREC views in AdsManager and clears both loaded flags.
 */
package com.torbera.commons

import android.view.View

fun hideAdViews() {
    // Views not yet created are skipped, but their loaded flags are still reset.
    AdsManager.bannerView?.visibility = View.GONE
    AdsManager.bannerLoaded = false
    AdsManager.mrecView?.visibility = View.GONE
    AdsManager.mrecLoaded = false
}
