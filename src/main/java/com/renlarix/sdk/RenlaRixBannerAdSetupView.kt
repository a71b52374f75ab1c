/*
 * Wraps a banner ad in a frame that measures no larger than the given pixel limits, rewriting
 * oversized or unconstrained width and height specs before the frame's normal measuring runs.
 */
package com.renlarix.sdk

import android.content.Context
import android.widget.FrameLayout
import com.renlarix.sdk.exception.ExceptionHandlingStrategy

internal class RenlaRixBannerAdSetupView(
    private val ad: RenlaRixBannerAd,
    private val maxAdWidthPx: Int,
    private val maxAdHeightPx: Int,
    context: Context,
) : FrameLayout(context) {

    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int
    ) {
        var finalWidthMeasureSpec = widthMeasureSpec
        var finalHeightMeasureSpec = heightMeasureSpec
        val strategy = ExceptionHandlingStrategy.LogAndIgnore
        try {
            val widthMode = MeasureSpec.getMode(widthMeasureSpec)
            val heightMode = MeasureSpec.getMode(heightMeasureSpec)
            val width = MeasureSpec.getSize(widthMeasureSpec)
            val height = MeasureSpec.getSize(heightMeasureSpec)
            // Clamp oversized or unconstrained specs to the maximum ad size
            if (width > maxAdWidthPx || widthMode == MeasureSpec.UNSPECIFIED) {
                // A too-large or unconstrained width becomes exactly the limit. With a limit of
                // 320, an AT_MOST 1080 spec becomes EXACTLY 320, while an AT_MOST 300 spec is left
                // unchanged.
                finalWidthMeasureSpec = MeasureSpec.makeMeasureSpec(maxAdWidthPx, MeasureSpec.EXACTLY)
            }
            if (height > maxAdHeightPx || heightMode == MeasureSpec.UNSPECIFIED) {
                finalHeightMeasureSpec = MeasureSpec.makeMeasureSpec(maxAdHeightPx, MeasureSpec.EXACTLY)
            }
        } catch (e: Throwable) {
            when (strategy) {
                ExceptionHandlingStrategy.LogAndIgnore -> StabilityHelper.logException("[Automatically caught]", e)
                ExceptionHandlingStrategy.Ignore -> {}
            }
        }
        // This runs even after a caught error, using whichever specs had already been replaced, so
        // measuring always completes.
        super.onMeasure(finalWidthMeasureSpec, finalHeightMeasureSpec)
    }
}
