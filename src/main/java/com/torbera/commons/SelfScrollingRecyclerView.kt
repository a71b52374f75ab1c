/*
 * Sets up the RecyclerView with a vertical LinearLayoutManager at construction. Layouts that
 * inflate it work without code that assigns a manager, though a screen can still replace it.
 */
package com.torbera.commons

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** The file list: a vertical RecyclerView that lays itself out without a manager set by the screen. */
class SelfScrollingRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {
    init {
        // The default LinearLayoutManager is vertical and not reversed.
        layoutManager = LinearLayoutManager(context)
    }
}
