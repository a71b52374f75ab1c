package com.torbera.commons

import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CompletableDeferred

/**
 * d is completed from the form callback, not when this function returns.
 */
internal suspend fun showAdMobConsentFormCoroutine(
    activity: MyMainActivity,
    d: CompletableDeferred<Boolean>
) {
    // A throw is recorded and completes d with false, so whoever awaits d never hangs.
    try {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
            onConsentFormResult(d, formError)
        }
    } catch (e: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(e)
        d.complete(false)
    }
}

private fun onConsentFormResult(d: CompletableDeferred<Boolean>, formError: FormError?) {
    // Completes with true only when the form reported no error.
    formError?.message
    d.complete(formError == null)
}
