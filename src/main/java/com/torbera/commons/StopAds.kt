/*
 * Hides the banner and MREC ad views and marks both as not loaded.
 */
package com.torbera.commons

import android.view.View

fun stopAds() {
    // A view that was never created is skipped through the safe call.
    AdsManager.bannerView?.visibility = View.GONE
    AdsManager.bannerLoaded = false
    AdsManager.mrecView?.visibility = View.GONE
    AdsManager.mrecLoaded = false
}
