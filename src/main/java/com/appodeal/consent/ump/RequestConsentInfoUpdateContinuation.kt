/*
 * Turns the callback-based UMP consent info update into a suspend function that resumes only when
 * the success or failure listener fires.
 */
package com.appodeal.consent.ump

import com.appodeal.consent.ConsentUpdateRequestParameters
import com.appodeal.consent.logger.ConsentLogger
import com.appodeal.consent.parameters.ConsentUpdateRequestParametersAsync
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun requestConsentInfoUpdate(parameters: ConsentUpdateRequestParameters): ConsentInformation {
    // Async parameters supply the activity through a getter invoked here, while other parameters
    // give it directly.
    val activity = if (parameters is ConsentUpdateRequestParametersAsync) {
        parameters.getActivity.invoke()
    } else parameters.requiredActivity

    return suspendCancellableCoroutine { cont ->
        ConsentLogger.log("[UMP] requestConsentInfoUpdate", null)

        // A null under-age tag is sent as false.
        val params = ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(
            parameters.tagForUnderAgeOfConsent ?: false
        ).build()

        // Consent information is fetched with the application context, while the update request
        // itself is given the activity.
        val consentInformation = UserMessagingPlatform.getConsentInformation(activity.applicationContext)

        consentInformation.requestConsentInfoUpdate(
            activity,
            params,
            ConsentInfoUpdateListener(cont, consentInformation),
            ConsentInfoUpdateFailureListener(cont)
        )
    }
}
