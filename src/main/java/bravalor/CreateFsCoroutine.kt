/*
 * Runs the file-system probe on Dispatchers.IO and returns its result, which is null when nothing
 * matched.
 */
package bravalor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import storage.BlockDevice

internal class CreateFsCoroutine(
    private val device: BlockDevice
) {

    suspend operator fun invoke(): BravaLor? =

        withContext(Dispatchers.IO) {

            CreateFsProbeCoroutine(device)()

        }

}
