package com.torbera.usbfilemanager

import android.view.View
import androidx.cardview.widget.CardView
import com.torbera.commons.Throttle
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Every branch hides coinsLayout. The branches differ only in which click handler is attached and
 * whether start ads run.
 */
fun MainActivity.initCoinsCoroutine(isPurchased: Boolean) {
    if (isPurchased) {
        // When ad-free, the ad card views are hidden too and start ads are skipped.
        if (Throttle.isAdFree()) {
            coinsLayout.visibility = View.GONE
            findViewById<CardView>(R.id.mrec_card_view).visibility = View.GONE
            findViewById<CardView>(R.id.banner_card_view).visibility = View.GONE
        } else {
            coinsLayout.visibility = View.GONE
            coinsLayout.setOnClickListener { openCoinsOffer(it) }
            runStartAds()
        }
    } else {
        coinsLayout.visibility = View.GONE
        coinsLayout.setOnClickListener { onCoinsLayoutClick(it) }
        runStartAds()
    }
}

private fun MainActivity.openCoinsOffer(view: View) {
    MainScope().launch { openCoinsDialog() }
}

private fun MainActivity.onCoinsLayoutClick(view: View) {
    MainScope().launch { openCoinsDialog() }
}
