/*
 * A single-method interface, so a lambda can serve as the progress callback.
 */
package format

/** Progress (0..100) of a file-system format. */
fun interface FormatListener {
    fun onProgress(value: Float)
}
