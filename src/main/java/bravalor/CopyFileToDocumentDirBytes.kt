/*
 * Forwards a copied byte count to the progress callback; a null callback is ignored.
 */
package bravalor

import app.filesystem.utils.ProgressCallback

suspend fun copyFileToDocumentDirBytes(callback: ProgressCallback?, bytes: Long) { callback?.onBytes(bytes) }
