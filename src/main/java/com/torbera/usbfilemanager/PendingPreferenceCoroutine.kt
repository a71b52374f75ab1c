/*
 * When loading is not in progress, hands a stored pending coin count to CoinsManager on the main
 * scope, then deletes the stored value.
 */
package com.torbera.usbfilemanager

import com.torbera.commons.MyApplication
import com.torbera.commons.CoinsManager
import com.torbera.commons.Utils
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

fun pendingPreferenceCoroutine() {
    try {
        // A null loading state counts as not loading; only an explicit true skips the work.
        if (MyApplication.FragmentState.getFragmentState().loadingState.value != true) {
            val pending = Utils.prefs.getInt(CoinsManager.PENDING_KEY, 0)
            if (pending > 0) MainScope().launch { CoinsManager.dispatchPending(pending) }
            // The key is removed even when the count is zero or missing.
            Utils.prefs.edit().remove(CoinsManager.PENDING_KEY).apply()
        }
    } catch (e: Exception) {
    }
}
