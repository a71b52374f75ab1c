/*
 * Forwards BidMachine banner events to the mediation BannerAdListener and logs each one. An
 * impression is reported as onAdOpened, and a load passes the view with the layout params given at
 * construction. A load error is classified by BidMachineAdapter.getLoadErrorType before it is
 * forwarded, while show failures and expiry are only logged.
 */
package com.ironsource.adapters.bidmachine.banner

import android.widget.FrameLayout

import com.ironsource.adapters.bidmachine.BidMachineAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.BannerAdListener
import com.ironsource.mediationsdk.logger.IronLog

import io.bidmachine.banner.BannerListener
import io.bidmachine.banner.BannerView
import io.bidmachine.utils.BMError

class BidMachineBannerListener(
    private val listener: BannerAdListener,
    private val layoutParams: FrameLayout.LayoutParams
) : BannerListener {

    override fun onAdImpression(ad: BannerView) {
        IronLog.ADAPTER_CALLBACK.verbose()

        listener.onAdOpened()
    }

    override fun onAdLoaded(ad: BannerView) {
        val creativeId = ad.auctionResult?.creativeId
        IronLog.ADAPTER_CALLBACK.verbose("creativeId = ${creativeId.orEmpty()}")

        // An absent or empty creative ID uses the overload without extra data; otherwise the ID is
        // sent under the key creativeId.
        if (creativeId.isNullOrEmpty()) {
            listener.onAdLoadSuccess(ad, layoutParams)
        } else {
            listener.onAdLoadSuccess(ad, layoutParams, mapOf("creativeId" to creativeId))
        }
    }

    override fun onAdLoadFailed(ad: BannerView, error: BMError) {
        IronLog.ADAPTER_CALLBACK.error("Failed to load, errorCode = ${error.code}, errorMessage = ${error.message}")

        val loadErrorType = BidMachineAdapter.getLoadErrorType(error)

        listener.onAdLoadFailed(loadErrorType, error.code, error.message)
    }
    /**
     * Nothing is forwarded to the listener here, so a show failure reaches only the log.
     */
    override fun onAdShowFailed(ad: BannerView, error: BMError) {
        IronLog.ADAPTER_CALLBACK.error("Failed to show, errorCode = ${error.code}, errorMessage = ${error.message}")
    }

    override fun onAdClicked(ad: BannerView) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdClicked()
    }

    override fun onAdExpired(ad: BannerView) {
        IronLog.ADAPTER_CALLBACK.verbose()
    }
}
