/*
 * Publishes the given wait, in seconds, as the ad timer value.
 */
package com.torbera.commons

internal class ResetTimerUpdate(private val waitSeconds: Int) {
    operator fun invoke() {
        AdsManager.timerSeconds.value = waitSeconds
    }
}
