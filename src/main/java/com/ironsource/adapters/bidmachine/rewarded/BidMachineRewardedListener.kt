/*
 * Forwards BidMachine rewarded-ad events to the mediation SDK's rewarded-video listener and logs
 * each callback. A load success carries the creative id as extra data when one exists. Load errors
 * are classified through BidMachineAdapter.getLoadErrorType. An impression is reported as the ad
 * opening, and an expiry is reported as a load failure.
 */
package com.ironsource.adapters.bidmachine.rewarded

import com.ironsource.adapters.bidmachine.BidMachineAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.logger.IronLog.ADAPTER_CALLBACK
import io.bidmachine.rewarded.RewardedAd
import io.bidmachine.rewarded.RewardedListener
import io.bidmachine.utils.BMError

class BidMachineRewardedListener(private val listener: RewardedVideoAdListener) :
    RewardedListener {

    override fun onAdLoaded(ad: RewardedAd) {
        val creativeId = ad.auctionResult?.creativeId
        ADAPTER_CALLBACK.verbose("creativeId = ${creativeId ?: ""}")
        // A null or empty creative id uses the plain success call, so no map holding an empty
        // value is sent.
        if (creativeId.isNullOrEmpty()) {
            listener.onAdLoadSuccess()
        } else {
            listener.onAdLoadSuccess(mapOf("creativeId" to creativeId))
        }
    }

    override fun onAdLoadFailed(ad: RewardedAd, error: BMError) {
        ADAPTER_CALLBACK.error("Failed to load, errorCode = ${error.code}, errorMessage = ${error.message}")
        val errorType = BidMachineAdapter.getLoadErrorType(error)

        listener.onAdLoadFailed(errorType, error.code, error.message)
    }

    override fun onAdShowFailed(ad: RewardedAd, error: BMError) {
        ADAPTER_CALLBACK.error("Failed to show, errorCode = ${error.code}, errorMessage = ${error.message}")
        // Show failures pass the BidMachine code and message on without an error type, unlike load
        // failures.
        listener.onAdShowFailed(error.code, error.message)
    }

    override fun onAdImpression(ad: RewardedAd) {
        ADAPTER_CALLBACK.verbose()
        listener.onAdOpened()
    }

    override fun onAdClicked(ad: RewardedAd) {
        ADAPTER_CALLBACK.verbose()
        listener.onAdClicked()
    }

    override fun onAdExpired(ad: RewardedAd) {
        ADAPTER_CALLBACK.verbose()
        // Expiry goes through the load-failure path as an internal error, with a fixed code and
        // message.
        listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL, 1001, "Ad expired")
    }

    override fun onAdRewarded(ad: RewardedAd) {
        ADAPTER_CALLBACK.verbose()
        listener.onAdRewarded()
    }

    /**
     * The finished flag is ignored, so the reward is reported only through onAdRewarded.
     */
    override fun onAdClosed(ad: RewardedAd, finished: Boolean) {
        ADAPTER_CALLBACK.verbose()
        listener.onAdClosed()
    }
}
