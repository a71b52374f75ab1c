package com.torbera.commons

import com.appodeal.consent.ConsentManager
import com.appodeal.consent.ConsentManagerError
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CompletableDeferred

internal suspend fun showAppodealConsentFormCoroutine(
    activity: MyMainActivity,
    d: CompletableDeferred<Boolean>
) {
    // A throw is recorded and completes d with false, so whoever awaits d never hangs.
    try {
        ConsentManager.loadAndShowConsentFormIfRequired(activity) { consentError ->
            onConsentResult(d, consentError)
        }
    } catch (e: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(e)
        d.complete(false)
    }
}

private fun onConsentResult(
    d: CompletableDeferred<Boolean>,
    consentError: ConsentManagerError?
) {
    consentError?.message
    // True only when no consent error was reported.
    d.complete(consentError == null)
}
