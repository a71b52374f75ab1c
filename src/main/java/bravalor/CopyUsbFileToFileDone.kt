/*
 * Tells the progress callback the copy has finished; null callbacks are skipped.
 */
package bravalor

import app.filesystem.utils.ProgressCallback

suspend fun copyUsbFileToFileDone(callback: ProgressCallback?) { callback?.onDone() }
