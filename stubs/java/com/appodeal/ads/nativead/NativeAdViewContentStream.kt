/*
 * Stand-in for the Appodeal SDK's native ad view (com.appodeal.ads:sdk): shows the native ad it is
 * given as a placeholder.
 */
package com.appodeal.ads.nativead

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.appodeal.ads.Appodeal
import com.appodeal.ads.NativeAd

class NativeAdViewContentStream @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    fun registerView(nativeAd: NativeAd): Boolean {
        Appodeal.fill(this, nativeAd.title)
        return true
    }
}
