/*
 * Stand-in for the Appodeal SDK's ad views and native ad (com.appodeal.ads:sdk): plain frames that
 * the stand-in Appodeal fills with a placeholder.
 */
package com.appodeal.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

open class BannerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs)

open class MrecView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs)

class NativeAd internal constructor(val title: String)
