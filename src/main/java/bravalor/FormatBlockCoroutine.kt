package bravalor

import android.app.Application
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import storage.BlockDevice

internal class FormatBlockCoroutine(

    private val fsType: FileSystemType,
    private val device: BlockDevice,
    private val clusterSize: Int,
    private val label: String,
    private val quick: Boolean,
    private val largeDisk: Boolean?,
    private val application: Application,
    private val wipe: Boolean

) {

    /**
     * Moves doFormat onto Dispatchers.IO, off the caller's thread. Its result is returned as is,
     * and the caller's timeout can still cancel it.
     */
    suspend operator fun invoke(): ConversionResult<Unit?> =

        withContext(Dispatchers.IO) {

            doFormat(

                fsType,
                device,
                clusterSize,
                label,
                quick,
                largeDisk,
                application,
                wipe

            )

        }

}
