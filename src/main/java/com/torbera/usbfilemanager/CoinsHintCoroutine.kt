/*
 * Waits ten seconds, then shows the coins hint, makes it open the coins dialog, and starts ads,
 * unless the user is ad-free or ads are disabled.
 */
package com.torbera.usbfilemanager

import android.view.View
import com.torbera.commons.AdsManager
import com.torbera.commons.CoinsManager
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.milliseconds

suspend fun MainActivity.coinsHintCoroutine() {
    delay(10_000.milliseconds)
    
    if (!CoinsManager.isAdFree() && !AdsManager.isDisabled()) {
        coinsLayout.visibility = View.VISIBLE
        coinsLayout.setOnClickListener { this@coinsHintCoroutine.onCoinsHintClick(it) }
        runStartAds()
    }
}

private fun MainActivity.onCoinsHintClick(view: View) {
    // Each click starts openCoinsDialog in a new main-thread scope.
    MainScope().launch { openCoinsDialog() }
}
