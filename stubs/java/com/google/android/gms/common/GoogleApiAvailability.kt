/*
 * Stand-in for Play services' availability check (com.google.android.gms:play-services-base),
 * which can't be had here. The stand-ins of the Play SDKs (billing, review, age signals) take the
 * place of Play services on this machine, so they are reported as present. Called members only.
 */
package com.google.android.gms.common

import android.content.Context

object ConnectionResult {
    const val SUCCESS = 0
    const val SERVICE_MISSING = 1
}

class GoogleApiAvailability private constructor() {
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS

    companion object {
        private val instance = GoogleApiAvailability()

        @JvmStatic
        fun getInstance(): GoogleApiAvailability = instance
    }
}
