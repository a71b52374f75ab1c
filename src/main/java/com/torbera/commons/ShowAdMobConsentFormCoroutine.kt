package com.torbera.commons

import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CompletableDeferred

/**
 * deferred is completed from the form callback, not when this function returns.
 */
internal suspend fun showAdMobConsentFormCoroutine(
    activity: MyMainActivity,
    deferred: CompletableDeferred<Boolean>
) {
    // A throw is recorded and completes deferred with false, so whoever awaits deferred never hangs.
    try {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
            onConsentFormResult(deferred, formError)
        }
    } catch (e: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(e)
        deferred.complete(false)
    }
}

private fun onConsentFormResult(deferred: CompletableDeferred<Boolean>, formError: FormError?) {
    // Completes with true only when the form reported no error.
    deferred.complete(formError == null)
}
