/*
 * Stand-in for the Appodeal SDK's callback interfaces (com.appodeal.ads:sdk): the members the app
 * implements.
 */
package com.appodeal.ads

interface BannerCallbacks {
    fun onBannerLoaded(height: Int, isPrecache: Boolean)
    fun onBannerFailedToLoad()
    fun onBannerExpired()
    fun onBannerClicked()
    fun onBannerShown()
    fun onBannerShowFailed()
}

interface MrecCallbacks {
    fun onMrecLoaded(isPrecache: Boolean)
    fun onMrecFailedToLoad()
    fun onMrecExpired()
    fun onMrecClicked()
    fun onMrecShown()
    fun onMrecShowFailed()
}

interface NativeCallbacks {
    fun onNativeLoaded()
    fun onNativeFailedToLoad()
    fun onNativeExpired()
    fun onNativeShown(nativeAd: NativeAd?)
    fun onNativeShowFailed(nativeAd: NativeAd?)
    fun onNativeClicked(nativeAd: NativeAd?)
}

interface RewardedVideoCallbacks {
    fun onRewardedVideoLoaded(isPrecache: Boolean)
    fun onRewardedVideoFailedToLoad()
    fun onRewardedVideoExpired()
    fun onRewardedVideoClicked()
    fun onRewardedVideoShown()
    fun onRewardedVideoShowFailed()
    fun onRewardedVideoFinished(amount: Double, currency: String)
    fun onRewardedVideoClosed(isFinished: Boolean)
}
