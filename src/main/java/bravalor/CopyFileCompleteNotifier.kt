/*
 * Signals completion to an optional progress callback; null does nothing.
 */
package bravalor

import app.filesystem.utils.ProgressCallback

internal class CopyFileCompleteNotifier(
    private val callback: ProgressCallback?
) {

    suspend operator fun invoke() {

        callback?.onComplete()

    }

}
