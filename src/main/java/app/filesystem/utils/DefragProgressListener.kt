/*
 * One-method callback, usable as a lambda since it is a fun interface.
 */
package app.filesystem.utils

/** Receives the progress (0..100) of a native FAT defragmentation (Fat.updateProgress). */
fun interface DefragProgressListener {
    fun onProgress(value: Float)
}
