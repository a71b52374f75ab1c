package com.torbera.usbfilemanager

import com.torbera.commons.MyApplication
import com.torbera.commons.Throttle
import com.torbera.commons.Utils
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

private fun pendingPreferenceCoroutine() {
    try {
        // While loading, nothing happens and the stored pending count is kept for a later call.
        if (MyApplication.FragmentState.getInstance().getLoadingState().value != true) {
            val pending = Utils.getPrefs().getInt(Throttle.PENDING_KEY, 0)
            if (pending > 0) MainScope().launch { Throttle.dispatchPending(pending) }
            // Cleared right after launching, so a failed dispatch is not retried.
            Utils.getPrefs().edit().remove(Throttle.PENDING_KEY).apply()
        }
    } catch (e: Exception) {
    }
}
