/*
 * Passes MREC load results to AdsManager: a load completes the pending mrecDeferred with true and
 * a failure with false, nothing happening when no deferred is set, while expiry marks MREC
 * expired.
 */
package com.torbera.commons

import com.appodeal.ads.Appodeal
import com.appodeal.ads.MrecCallbacks

/** MREC ad listener. */
class MrecAdListener : MrecCallbacks {
    override fun onMrecLoaded(isPrecache: Boolean) {
        AdsManager.mrecDeferred?.complete(true)
    }

    override fun onMrecFailedToLoad() {
        AdsManager.mrecDeferred?.complete(false)
    }

    override fun onMrecExpired() {
        AdsManager.markExpired(Appodeal.MREC)
    }

    override fun onMrecClicked() {
    }

    override fun onMrecShown() {
        // no-op
    }

    override fun onMrecShowFailed() {
        // no-op
    }
}
