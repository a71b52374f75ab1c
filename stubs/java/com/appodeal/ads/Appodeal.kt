/*
 * Stand-in for the Appodeal ads SDK (com.appodeal.ads:sdk), which can't be had here. No ad network
 * is reached: an ad "loads" when it is cached (after a short load time) and "shows" as a plain
 * placeholder in the view the app names, and the callbacks arrive on the main thread as they would
 * from the SDK. Called members only.
 */
package com.appodeal.ads

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

fun interface ApdInitializationCallback {
    fun onInitializationFinished(errors: List<Throwable>?)
}

object Appodeal {
    const val BANNER_VIEW = 64
    const val REWARDED_VIDEO = 128
    const val MREC = 256
    const val NATIVE = 512

    /** How long the stand-in takes to load an ad, as a network would. */
    private const val LOAD_MS = 300L
    private val main = Handler(Looper.getMainLooper())
    private var initialized = 0
    private val loaded = HashSet<Int>()
    private var bannerViewId = 0
    private var mrecViewId = 0
    private var bannerCallbacks: BannerCallbacks? = null
    private var mrecCallbacks: MrecCallbacks? = null
    private var nativeCallbacks: NativeCallbacks? = null
    private var rewardedCallbacks: RewardedVideoCallbacks? = null

    /** The host the SDK talks to; a setting, so runs and tests point it at this machine. */
    @JvmStatic
    fun getEndpoint(): String = System.getProperty("appodeal.endpoint", "https://localhost/")!!

    @JvmStatic
    fun initialize(context: Context, appKey: String, adTypes: Int, callback: ApdInitializationCallback) {
        initialized = initialized or adTypes
        main.post { callback.onInitializationFinished(null) }
    }

    @JvmStatic fun isInitialized(adType: Int): Boolean = initialized and adType == adType
    @JvmStatic fun setBannerCallbacks(callbacks: BannerCallbacks?) { bannerCallbacks = callbacks }
    @JvmStatic fun setMrecCallbacks(callbacks: MrecCallbacks?) { mrecCallbacks = callbacks }
    @JvmStatic fun setNativeCallbacks(callbacks: NativeCallbacks?) { nativeCallbacks = callbacks }
    @JvmStatic fun setRewardedVideoCallbacks(callbacks: RewardedVideoCallbacks?) { rewardedCallbacks = callbacks }
    @JvmStatic fun setBannerViewId(id: Int) { bannerViewId = id }
    @JvmStatic fun setMrecViewId(id: Int) { mrecViewId = id }

    @JvmStatic
    fun cache(activity: Activity, adTypes: Int) {
        for (type in listOf(BANNER_VIEW, MREC, NATIVE, REWARDED_VIDEO)) {
            if (adTypes and type == 0) continue
            if (initialized and type == 0) {
                main.post { failed(type) }
                continue
            }
            main.postDelayed({
                loaded.add(type)
                when (type) {
                    BANNER_VIEW -> bannerCallbacks?.onBannerLoaded(50, false)
                    MREC -> mrecCallbacks?.onMrecLoaded(false)
                    NATIVE -> nativeCallbacks?.onNativeLoaded()
                    REWARDED_VIDEO -> rewardedCallbacks?.onRewardedVideoLoaded(false)
                }
            }, LOAD_MS)
        }
    }

    private fun failed(type: Int) = when (type) {
        BANNER_VIEW -> bannerCallbacks?.onBannerFailedToLoad()
        MREC -> mrecCallbacks?.onMrecFailedToLoad()
        NATIVE -> nativeCallbacks?.onNativeFailedToLoad()
        else -> rewardedCallbacks?.onRewardedVideoFailedToLoad()
    }

    @JvmStatic fun isLoaded(adType: Int): Boolean = adType in loaded
    @JvmStatic fun canShow(adType: Int): Boolean = initialized and adType != 0

    @JvmStatic
    fun show(activity: Activity, adTypes: Int): Boolean {
        if (initialized and adTypes == 0) return false
        when (adTypes) {
            BANNER_VIEW -> {
                val view = activity.findViewById<ViewGroup>(bannerViewId) ?: return false
                loaded.add(BANNER_VIEW)
                fill(view, "Ad")
                main.post { bannerCallbacks?.onBannerLoaded(50, false); bannerCallbacks?.onBannerShown() }
            }
            MREC -> {
                val view = activity.findViewById<ViewGroup>(mrecViewId)
                if (view == null || MREC !in loaded) return false
                fill(view, "Ad")
                main.post { mrecCallbacks?.onMrecShown() }
            }
            REWARDED_VIDEO -> {
                if (!loaded.remove(REWARDED_VIDEO)) return false
                main.post {
                    rewardedCallbacks?.onRewardedVideoShown()
                    // The reward is always 1.0 "coins" here; the SDK reports the amount and
                    // currency set for the rewarded placement.
                    rewardedCallbacks?.onRewardedVideoFinished(1.0, "coins")
                    rewardedCallbacks?.onRewardedVideoClosed(true)
                }
            }
            else -> return false
        }
        return true
    }

    @JvmStatic
    fun hide(activity: Activity, adTypes: Int) {
        if (adTypes and BANNER_VIEW != 0) activity.findViewById<View>(bannerViewId)?.visibility = View.GONE
        if (adTypes and MREC != 0) activity.findViewById<View>(mrecViewId)?.visibility = View.GONE
    }

    @JvmStatic
    fun destroy(adTypes: Int) {
        loaded.removeAll { it and adTypes != 0 }
    }

    /**
     * Hands over at most one ad whatever count asks, and then needs a new cache; the SDK returns
     * up to count of the native ads it has loaded.
     */
    @JvmStatic
    fun getNativeAds(count: Int): List<NativeAd> =
        if (loaded.remove(NATIVE)) List(minOf(count, 1)) { NativeAd("Ad") } else emptyList()

    internal fun fill(view: ViewGroup, text: String) {
        view.removeAllViews()
        view.addView(TextView(view.context).apply {
            this.text = text
            setTextColor(Color.BLACK)
            setBackgroundColor(Color.LTGRAY)
        })
        view.visibility = View.VISIBLE
    }
}
