/*
 * Sets Firebase Analytics consent for all four consent types to a single status taken from the
 * AgeSafetyManager personalization permission.
 */
package com.torbera.usbfilemanager

import app.config.AgeSafetyManager
import com.google.firebase.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.analytics

fun consentInitCoroutine() {
    try {
        // One flag drives every type: if personalization is allowed, all four types become
        // GRANTED, otherwise all four become DENIED, so no mix of states is possible.
        val status = if (AgeSafetyManager.personalization.isAllowed)
            FirebaseAnalytics.ConsentStatus.GRANTED
        else
            FirebaseAnalytics.ConsentStatus.DENIED
        Firebase.analytics.setConsent(
                mapOf(
                        FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE to status,
                        FirebaseAnalytics.ConsentType.AD_STORAGE to status,
                        FirebaseAnalytics.ConsentType.AD_USER_DATA to status,
                        FirebaseAnalytics.ConsentType.AD_PERSONALIZATION to status,
                ),
        )
    } catch (t: Throwable) {
    }
}
