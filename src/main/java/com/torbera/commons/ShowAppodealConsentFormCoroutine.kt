/*
 * Shows Appodeal's consent form when required and reports through the caller's deferred: true if
 * there is no error, false on a callback error or a thrown exception.
 */
package com.torbera.commons

import com.appodeal.consent.ConsentManager
import com.appodeal.consent.ConsentManagerError
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CompletableDeferred

/**
 * Returns once the form request is made, and deferred completes later from the callback.
 */
internal suspend fun showAppodealConsentFormCoroutine(
    activity: MyMainActivity,
    deferred: CompletableDeferred<Boolean>
) {
    // A throw is recorded and completes deferred with false, so whoever awaits deferred never hangs.
    try {
        ConsentManager.loadAndShowConsentFormIfRequired(activity) { consentError ->
            onConsentResult(deferred, consentError)
        }
    } catch (e: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(e)
        deferred.complete(false)
    }
}

private fun onConsentResult(
    deferred: CompletableDeferred<Boolean>,
    consentError: ConsentManagerError?
) {
    deferred.complete(consentError == null)
}
