/*
 * Signals completion to the progress callback; with a null callback nothing happens.
 */
package bravalor

import app.filesystem.utils.ProgressCallback

suspend fun copyFileToDocumentDirDone(callback: ProgressCallback?) { callback?.onDone() }
