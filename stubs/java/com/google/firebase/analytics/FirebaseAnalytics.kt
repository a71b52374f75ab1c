/*
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which needs Google
 * services that can't be had here. Nothing is collected or sent; the consent the app sets is kept
 * so it can be read back. Called members only.
 */
package com.google.firebase.analytics

import com.google.firebase.Firebase

class FirebaseAnalytics private constructor() {
    enum class ConsentType { ANALYTICS_STORAGE, AD_STORAGE, AD_USER_DATA, AD_PERSONALIZATION }
    enum class ConsentStatus { GRANTED, DENIED }

    val consent: MutableMap<ConsentType, ConsentStatus> = HashMap()

    fun setConsent(consentSettings: Map<ConsentType, ConsentStatus>) {
        synchronized(consent) { consent.putAll(consentSettings) }
    }

    internal companion object {
        val instance = FirebaseAnalytics()
    }
}

val Firebase.analytics: FirebaseAnalytics
    get() = FirebaseAnalytics.instance
