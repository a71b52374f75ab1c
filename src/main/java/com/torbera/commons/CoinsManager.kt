/*
 * Keeps a coin balance in a LiveData backed by Utils.prefs, and an in-memory ad-free flag.
 * awaitSlot() and dispatchPending() both credit through add(), which updates on the main
 * dispatcher; awaitSlot() also counts the watched ad. The flag is false on every start until
 * setAdFree() runs, and all three getters return it.
 */
package com.torbera.commons

import android.content.Context
import androidx.core.content.edit
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The user's coins and ad-free state. Coins are earned one per rewarded ad and bought five at a
 * time; the balance is kept in [Utils.prefs]. Ad-free comes only from a verified "ultimate"
 * purchase (BillingManager), so it is known again at each start once the store is queried.
 */
object CoinsManager {
    /** Where bought coins wait while a screen is loading; PendingPreferenceCoroutine hands them on. */
    const val PENDING_KEY = "pending_coins"
    private const val COINS_KEY = "coins"

    /**
     * Built on first access from the saved balance, which is 0 when none is saved.
     */
    val coins: MutableLiveData<Int> by lazy { MutableLiveData(Utils.prefs.getInt(COINS_KEY, 0)) }

    /** Rewarded ads watched for coins in this session. */
    val coinsAdsWatched = MutableLiveData(0)

    @Volatile
    private var adFree = false

    fun isAdFree(): Boolean = adFree

    /** An ad-free user has no ads to block, so the ad-blocker detection is not shown. */
    fun isSuppressed(): Boolean = adFree

    /** An ad-free user needs no ad-blocker probe. */
    fun isCheckDisabled(): Boolean = adFree

    /** Called by BillingManager once an "ultimate" purchase is verified. */
    fun setAdFree() {
        adFree = true
    }

    /** Credits [count] coins earned by watching a rewarded ad. */
    suspend fun awaitSlot(count: Int) {
        // Runs on Main because LiveData.value may only be set on the main thread.
        withContext(Dispatchers.Main) { coinsAdsWatched.value = (coinsAdsWatched.value ?: 0) + 1 }
        add(count)
    }

    /** Credits [count] bought coins that were waiting under [PENDING_KEY]. */
    suspend fun dispatchPending(count: Int) = add(count)

    /**
     * The body has no suspension point and runs on the main thread, so two credits cannot
     * interleave: a balance of 3 plus 5 saves and shows 8.
     */
    private suspend fun add(count: Int) = withContext(Dispatchers.Main) {
        val total = (coins.value ?: 0) + count
        Utils.prefs.edit { putInt(COINS_KEY, total) }
        coins.value = total
    }
}

/** Tells the user that a rewarded ad earned a coin. */
fun ToastUtils.showRewardToast(context: Context) {
    showToast(context.getString(R.string.coin_earned))
}
