package com.torbera.commons

import android.view.View
import com.appodeal.ads.Appodeal
import com.appodeal.ads.NativeAd
import com.appodeal.ads.nativead.NativeAdViewContentStream
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.DurationUnit
import kotlin.time.toDuration

object AdsManager {
    /**
     * Loads the MREC and native ads at the same time. Each side waits at most 10 s, and a timeout
     * counts as false. The result lists the MREC result first, then the native one.
     */
    suspend fun loadAndShowMRecOrNative() = coroutineScope {
        val mrecDeferred = async {
            this@AdsManager.mrecDeferred = CompletableDeferred()
            withTimeoutOrNull(10_000.toDuration(DurationUnit.MILLISECONDS)) {
                this@AdsManager.mrecDeferred?.await() ?: false
            } ?: false
        }
        val nativeDeferred = async {
            this@AdsManager.nativeDeferred = CompletableDeferred()
            val activity = MyMainActivity.currentActivity()
            // Without a native view id or a current activity, native counts as not loaded and
            // nothing is cached.
            if (nativeViewId == null || activity == null) return@async false

            Appodeal.cache(activity, Appodeal.NATIVE)
            withTimeoutOrNull(10_000.toDuration(DurationUnit.MILLISECONDS)) {
                this@AdsManager.nativeDeferred?.await() ?: false
            } ?: false
        }
        this@AdsManager.mrecDeferred = null
        this@AdsManager.nativeDeferred = null
        awaitAll(mrecDeferred, nativeDeferred)
    }

    /**
     * Runs on the main thread. Any throw, such as a missing activity or view id, yields false.
     */
    suspend fun showMRec() = withContext(Dispatchers.Main) {
        try {
            waitForAd(true)

            val result = Appodeal.show(
                MyMainActivity.currentActivity()!!, Appodeal.MREC
            )

            // Only one of the two formats stays visible. A shown MREC hides the native view and
            // marks native as failed.
            if (result) {
                MyMainActivity.currentActivity()
                    ?.findViewById<NativeAdViewContentStream>(nativeViewId!!)?.apply {
                        visibility = View.GONE
                    }
                setAdFailed(Appodeal.NATIVE)
            } else if (mrecView?.visibility != View.VISIBLE)
                setAdFailed(Appodeal.MREC)

            result
        } catch (_: Throwable) {
            false
        }
    }

    suspend fun loadCoinsAds() {
        withContext(Dispatchers.Main) {
            coinsAdsReady.value = true
        }
        withContext(Dispatchers.Main) {
            cacheCoinsAds()
        }
        withContext(Dispatchers.Main) {
            coinsAdsReady.value = false
            requestCoinsAds()
            awaitCoinsAds()
        }
        withContext(Dispatchers.Main) {
            coinsAdsReady.value = false
            requestCoinsAds()
            awaitCoinsAds()
        }
    }

    suspend fun showNative(ad: NativeAd?, nativeAdView: NativeAdViewContentStream) = withContext(Dispatchers.Main) {
        try {
            // A null ad returns false at once, without waiting.
            if (ad == null) return@withContext false
            waitForAd(false)
            val isShow = nativeAdView.registerView(ad)

            if (isShow) {
                mrecView?.apply {
                    visibility = View.GONE
                }
                setAdFailed(Appodeal.MREC)
            } else if (nativeAdView.visibility != View.VISIBLE)
                setAdFailed(Appodeal.NATIVE)

            isShow
        } catch (_: Throwable) {
            false
        }
    }

    suspend fun showRewardedAd(activity: MyMainActivity) = withContext(Dispatchers.Main) {
        try {
            var result = false
            // If the ad is not loaded or cannot be shown, this returns false without marking a
            // failure.
            if (Appodeal.isLoaded(Appodeal.REWARDED_VIDEO) && Appodeal.canShow(Appodeal.REWARDED_VIDEO)) {

                result = Appodeal.show(activity, Appodeal.REWARDED_VIDEO)
                if (!result) setAdFailed(Appodeal.REWARDED_VIDEO)
            }

            result
        } catch (e: Throwable) {
            FirebaseCrashlytics.getInstance().recordException(e)
            false
        } finally {
            // Cleared on every path, including exceptions.
            rewardedAdShowing.value = false
        }
    }

    private suspend fun showExplanationDialog(deferred: CompletableDeferred<Unit>) = withContext(Dispatchers.Main) {
        Utils.apply {
            // The deferred completes only through the positive button.
            showDialog(title = getStringResource(R.string.consent),
                message = getStringResource(R.string.we_need_your_consent_to_load_ads),
                positiveText = getStringResource(android.R.string.ok),
                onPositive = {
                    deferred.complete(Unit)
                })
        }
    }
}
