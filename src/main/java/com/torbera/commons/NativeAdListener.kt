/*
 * Passes native ad load results to AdsManager: success completes the pending nativeDeferred with
 * true and failure with false, nothing happening when none is set; expiry marks native expired,
 * and other events are ignored.
 */
package com.torbera.commons

import com.appodeal.ads.Appodeal
import com.appodeal.ads.NativeAd
import com.appodeal.ads.NativeCallbacks

/** Native ad listener. */
class NativeAdListener : NativeCallbacks {
    override fun onNativeLoaded() {
        AdsManager.nativeDeferred?.complete(true)
    }

    override fun onNativeFailedToLoad() {
        AdsManager.nativeDeferred?.complete(false)
    }

    override fun onNativeExpired() {
        AdsManager.markExpired(Appodeal.NATIVE)
    }

    override fun onNativeShown(nativeAd: NativeAd?) {
        // no-op
    }

    override fun onNativeShowFailed(nativeAd: NativeAd?) {
        // no-op
    }

    override fun onNativeClicked(nativeAd: NativeAd?) {
        // no-op
    }
}
