/*
 * Declares the single update call through which long operations report progress. Every parameter
 * has a default, so callers name only the parts that change; ProgressDialog is one implementation.
 */
package com.torbera.commons

/**
 * Receives the progress of a long operation. A null argument leaves that part as it was; the
 * second bar (percentFinished of percentMax) shows the progress inside the current item.
 */
interface ProgressListener {
    fun update(
        title: String? = null,
        message: String? = null,
        progress: Float? = null,
        max: Float? = null,
        percentFinished: Float? = null,
        percentMax: Float? = null,
        speed: String? = null,
        indeterminate: Boolean = false,
        cancelled: (suspend () -> Unit)? = null
    )
}
