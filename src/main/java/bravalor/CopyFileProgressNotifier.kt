/*
 * Passes the byte count given at construction to an optional callback's onProgress.
 */
package bravalor

import app.filesystem.utils.ProgressCallback

internal class CopyFileProgressNotifier(
    private val callback: ProgressCallback?,
    private val bytes: Long
) {

    suspend operator fun invoke() {

        callback?.onProgress(bytes)

    }

}
