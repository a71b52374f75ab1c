/*
 * An empty string calls handleProVersion, and any other string runs the ad flow.
 */
package com.torbera.commons

suspend fun proVersionCoroutine(data: String) {
    if (data.isEmpty()) {
        AdsManager.handleProVersion()
    } else {
        AdsManager.runAdFlow()
    }
}
