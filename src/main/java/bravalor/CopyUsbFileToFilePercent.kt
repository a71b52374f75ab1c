/*
 * Passes a percentage unchanged to the optional callback; with a null callback nothing happens.
 */
package bravalor

import app.filesystem.utils.ProgressCallback

suspend fun copyUsbFileToFilePercent(callback: ProgressCallback?, percent: Int) { callback?.onPercent(percent) }
