/*
 * Asks the consent library to refresh its consent information, tagged for users under the age of
 * consent when AgeSafetyManager says so. The outcome is reported only through the given deferred:
 * true on success, false on a failure reported by the library or a thrown exception.
 */
package com.torbera.commons

import app.config.AgeSafetyManager
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CompletableDeferred

fun requestConsentInfo(
    consentInformation: ConsentInformation,
    activity: MyMainActivity,
    deferred: CompletableDeferred<Boolean>,
) {
    try {
        // Every path completes the deferred exactly once with true or false, so callers awaiting
        // it never hang. A second completion would be ignored.
        val isTagForUnderAgeOfConsent = AgeSafetyManager.personalization.isTagForUnderAge()
        // The request carries only the under-age tag. No other request options are set.
        val params = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(isTagForUnderAgeOfConsent)
            .build()

        // The listeners run asynchronously, so the function returns before the deferred is
        // completed. Callers must await the deferred rather than rely on the return.
        consentInformation.requestConsentInfoUpdate(
            activity,
            params,
            { deferred.complete(true) },
            { error -> deferred.complete(false) },
        )
    } catch (exception: Throwable) {
        // A synchronous failure is logged and reported as false rather than propagated.
        FirebaseCrashlytics.getInstance().recordException(exception)
        // Ensures that a throw before or during the request still completes the deferred.
        deferred.complete(false)
    }
}
