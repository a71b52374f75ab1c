/*
 * Asks the consent manager to refresh consent info with the under-age tag and gives the deferred
 * to ConsentCallback to complete; if anything throws, the deferred completes with false.
 */
package com.torbera.commons

import app.config.AgeSafetyManager
import com.appodeal.consent.ConsentManager
import com.appodeal.consent.ConsentUpdateRequestParameters
import kotlinx.coroutines.CompletableDeferred

internal class ConsentInfoRequest(
    private val activity: MyMainActivity,
    private val appKey: String,
    private val deferred: CompletableDeferred<Boolean>
) {
    operator fun invoke(): Any {
        try {
            val underAge = AgeSafetyManager.personalization.isTagForUnderAge()
            ConsentManager.requestConsentInfoUpdate(
                ConsentUpdateRequestParameters(activity, appKey, underAge),
                ConsentCallback(deferred)
            )
            return Unit
        } catch (e: Throwable) {
            // complete() returns false if the deferred was already completed.
            return deferred.complete(false)
        }
    }
}
