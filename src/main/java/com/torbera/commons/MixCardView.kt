package com.torbera.commons

import android.content.Context
import android.util.AttributeSet
import androidx.cardview.widget.CardView

/** A card of the app's menus; a tap on it is handled by its OnClickListener. */
class MixCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : CardView(context, attrs, defStyleAttr)
