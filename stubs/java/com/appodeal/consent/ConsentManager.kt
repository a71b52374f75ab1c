/*
 * Stand-in for the Appodeal consent manager (com.appodeal.ads:sdk, com.appodeal.consent), which
 * can't be had here. There is no consent server: an update request succeeds at once and no consent
 * form is ever required, so the form callback reports no error. The last request's parameters are
 * kept so a caller can see what was asked. Called members only.
 */
package com.appodeal.consent

import android.app.Activity
import android.os.Handler
import android.os.Looper

class ConsentUpdateRequestParameters(
    val requiredActivity: Activity,
    val appKey: String,
    val tagForUnderAgeOfConsent: Boolean,
)

class ConsentManagerError(val message: String?)

interface ConsentInfoUpdateCallback {
    fun onUpdated()
    fun onFailed(error: ConsentManagerError)
}

fun interface OnConsentFormDismissedListener {
    fun onConsentFormDismissed(error: ConsentManagerError?)
}

object ConsentManager {
    private val main = Handler(Looper.getMainLooper())

    @Volatile
    var lastParameters: ConsentUpdateRequestParameters? = null
        private set

    @JvmStatic
    fun requestConsentInfoUpdate(parameters: ConsentUpdateRequestParameters, callback: ConsentInfoUpdateCallback) {
        lastParameters = parameters
        main.post { callback.onUpdated() }
    }

    @JvmStatic
    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: OnConsentFormDismissedListener) {
        main.post { listener.onConsentFormDismissed(null) }
    }
}
