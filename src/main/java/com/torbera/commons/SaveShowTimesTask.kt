/*
 * Saves AdsManager.showTimes to shared preferences as JSON under the "showTimes" key, and reports
 * any failure to Crashlytics instead of throwing it.
 */
package com.torbera.commons

import androidx.core.content.edit
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson

/**
 * Background task that persists show times to the shared preferences.
 */
internal object SaveShowTimesTask {

    suspend fun run() {
        try {
            val t = ShowTimesTypeToken().type
            // Copies the list while holding AdsManager.lock, so serialization works on a snapshot
            // that other threads cannot change midway.
            val list = synchronized(AdsManager.lock) {
                ArrayList(AdsManager.showTimes)
            }
            Utils.prefs.edit {
                putString("showTimes", Gson().toJson(list, t))
            }
        } catch (throwable: Throwable) {
            FirebaseCrashlytics.getInstance().recordException(throwable)
        }
    }
}
