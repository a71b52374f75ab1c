/*
 * Implements the ad SDK's rewarded-video callbacks and forwards them to AdsManager's shared state.
 * Load results complete AdsManager.rewardedDeferred, expiry and closing mark the rewarded type
 * expired, and a show failure is handled like a close. A finished video counts a reward and
 * records its time, then saves the show times on the main dispatcher.
 */
package com.torbera.commons

import com.appodeal.ads.Appodeal
import com.appodeal.ads.RewardedVideoCallbacks
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Rewarded video ad listener. */
class RewardedVideoAdListener : RewardedVideoCallbacks {
    override fun onRewardedVideoLoaded(isPrecache: Boolean) {
        // With no waiting deferred, the safe call makes this a no-op.
        AdsManager.rewardedDeferred?.complete(true)
    }

    override fun onRewardedVideoFailedToLoad() {
        AdsManager.rewardedDeferred?.complete(false)
    }

    override fun onRewardedVideoExpired() {
        AdsManager.markExpired(Appodeal.REWARDED_VIDEO)
    }

    override fun onRewardedVideoClicked() {
        // no-op
    }

    override fun onRewardedVideoShown() {
        // no-op
    }

    /**
     * Shares the close path, so a failed show also marks the type expired and runs onRewardClosed.
     */
    override fun onRewardedVideoShowFailed() {
        // Handled like a close without finishing.
        onRewardedVideoClosed(false)
    }

    override fun onRewardedVideoFinished(amount: Double, currency: String) {
        // The callback returns at once. The reward bookkeeping runs later in AdsManager's scope on
        // the main thread.
        AdsManager.scope.launch {
            withContext(Dispatchers.Main) {
                // Waits on CoinsManager.awaitSlot(1) before the toast and the counting.
                CoinsManager.awaitSlot(1)
                ToastUtils.showRewardToast(MyApplication.getApplication())

                // Counted before the show time is recorded, on the main thread.
                AdsManager.rewardCount += 1
                // Add the new time and drop expired ones under the lock the saver copies under, so
                // a save never sees a half-updated list.
                synchronized(AdsManager.lock) {
                    AdsManager.showTimes.add(System.currentTimeMillis())
                    AdsManager.showTimes =
                        AdsManager.showTimes
                            .filterNot(AdsManager::isShowTimeExpired)
                            .toMutableList()
                }
                // Called after the lock is released, since the saver takes the same lock itself.
                AdsManager.launchSaveShowTimes()
            }
        }
    }

    override fun onRewardedVideoClosed(isFinished: Boolean) {
        // Every close marks the rewarded type expired, whether or not the video finished.
        AdsManager.markExpired(Appodeal.REWARDED_VIDEO)
        // Runs after marking the type expired, for every close whether or not the video finished.
        AdsManager.onRewardClosed()
    }
}
