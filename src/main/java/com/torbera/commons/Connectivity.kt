/*
 * Gets the ConnectivityManager from the application. A missing service, no active network or a
 * network that is not connected all give false; @Suppress silences the deprecation of
 * activeNetworkInfo.
 */
package com.torbera.commons

import android.content.Context
import android.net.ConnectivityManager

/** Whether the device has a connected network, for the ad-blocker probe. */
object Connectivity {
    @Suppress("DEPRECATION")
    fun isInternetAvailable(): Boolean {
        val manager = MyApplication.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return manager?.activeNetworkInfo?.isConnected == true
    }
}
