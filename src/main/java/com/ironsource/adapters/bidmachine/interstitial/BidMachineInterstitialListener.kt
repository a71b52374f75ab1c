/*
 * Forwards BidMachine interstitial events to the mediation InterstitialAdListener and logs each
 * one. Impressions become onAdOpened, and loads report success with the creative ID when one is
 * present. Load errors are classified by BidMachineAdapter.getLoadErrorType before forwarding.
 * Show failures are forwarded with BidMachine's code and message, while expiry is only logged.
 */
package com.ironsource.adapters.bidmachine.interstitial

import com.ironsource.adapters.bidmachine.BidMachineAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener
import com.ironsource.mediationsdk.logger.IronLog

import io.bidmachine.interstitial.InterstitialAd
import io.bidmachine.interstitial.InterstitialListener
import io.bidmachine.utils.BMError

class BidMachineInterstitialListener(
    private val listener: InterstitialAdListener
) : InterstitialListener {

    override fun onAdImpression(interstitialAd: InterstitialAd) {
        IronLog.ADAPTER_CALLBACK.verbose()

        listener.onAdOpened()
    }

    override fun onAdLoaded(interstitialAd: InterstitialAd) {
        val creativeId = interstitialAd.auctionResult?.creativeId
        IronLog.ADAPTER_CALLBACK.verbose("creativeId = ${creativeId.orEmpty()}")

        // Null and empty creative IDs both take the no-argument path, so the listener never gets
        // an empty creativeId entry.
        if (creativeId.isNullOrEmpty()) {
            listener.onAdLoadSuccess()
        } else {
            listener.onAdLoadSuccess(mapOf("creativeId" to creativeId))
        }
    }

    override fun onAdLoadFailed(interstitialAd: InterstitialAd, error: BMError) {
        IronLog.ADAPTER_CALLBACK.error("Failed to load, errorCode = ${error.code}, errorMessage = ${error.message}")

        val loadErrorType = BidMachineAdapter.getLoadErrorType(error)

        listener.onAdLoadFailed(loadErrorType, error.code, error.message)
    }

    override fun onAdShowFailed(interstitialAd: InterstitialAd, error: BMError) {
        IronLog.ADAPTER_CALLBACK.error("Failed to show, errorCode = ${error.code}, errorMessage = ${error.message}")

        listener.onAdShowFailed(error.code, error.message)
    }

    override fun onAdClicked(interstitialAd: InterstitialAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdClicked()
    }

    override fun onAdExpired(interstitialAd: InterstitialAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
    }

    /**
     * The finished flag is dropped, so the listener hears onAdClosed whatever value it holds.
     */
    override fun onAdClosed(interstitialAd: InterstitialAd, finished: Boolean) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdClosed()
    }
}
