/*
 * The init block runs after AppCompatButton has applied the XML attributes and style. Its
 * background and text color state list therefore replace any set there.
 */
package com.torbera.commons

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

/** A button of the app's screens, drawn with btn_drawable so its enabled and disabled states differ. */
class MixButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.buttonStyle
) : AppCompatButton(context, attrs, defStyleAttr) {
    init {
        setBackgroundResource(com.torbera.usbfilemanager.R.drawable.btn_drawable)
        setTextColor(androidx.core.content.ContextCompat.getColorStateList(context, com.torbera.usbfilemanager.R.drawable.button_text))
    }
}
