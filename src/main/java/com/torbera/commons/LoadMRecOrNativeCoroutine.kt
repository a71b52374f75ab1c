/*
 * Loads an Appodeal MREC ad and returns whether it loaded within ten seconds, or false when there
 * is no view, no activity or no result in time.
 */
package com.torbera.commons

import com.appodeal.ads.Appodeal
import com.appodeal.ads.MrecView
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

private suspend fun loadMRecOrNativeCoroutine(): Boolean {
    // Replaced on each call so the await below cannot return an earlier result.
    AdsManager.mrecDeferred = CompletableDeferred()
    val activity = MyMainActivity.currentActivity()
    withContext(Dispatchers.Main) {
        // View lookup runs once, on the main thread, and the id reaches Appodeal only if the view
        // exists.
        if (AdsManager.mrecView == null && AdsManager.mrecViewId != null) {
            if (activity != null) {
                AdsManager.mrecView = activity.findViewById<MrecView>(AdsManager.mrecViewId!!)
                if (AdsManager.mrecView != null) Appodeal.setMrecViewId(AdsManager.mrecViewId!!)
            }
        }
    }
    if (AdsManager.mrecView == null) return false
    if (activity == null) return false
    Appodeal.cache(activity, Appodeal.MREC)
    return withTimeoutOrNull(10000.toDuration(DurationUnit.MILLISECONDS)) { AdsManager.mrecDeferred?.await() } ?: false
}
