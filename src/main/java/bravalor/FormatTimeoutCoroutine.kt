/*
 * Wraps FormatBlockCoroutine in a time limit chosen by file-system type and turns either way a
 * timeout surfaces into IOException("Format Time Out"). The formatting flag is set first and
 * cleared in finally, so it resets after success, timeout, failure or cancellation.
 */
package bravalor

import android.app.Application
import java.io.IOException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import storage.BlockDevice

/**
 * Runs the format with a time limit and marks BravaLor as formatting for the whole call.
 */
internal class FormatTimeoutCoroutine(
    private val fsType: FileSystemType,
    private val device: BlockDevice,
    private val clusterSize: Int,
    private val label: String,
    private val quick: Boolean,
    private val largeDisk: Boolean?,
    private val application: Application,
    private val wipe: Boolean
) {

    suspend operator fun invoke(): ConversionResult<Unit?> {

        return try {

            BravaLor.setFormatting(fsType)

            // EXT formats run without a time limit
            val timeout = when (fsType) {

                // Long.MAX_VALUE milliseconds acts as no limit; every other type gets 900000 ms,
                // which is 15 minutes.
                FileSystemType.EXT,
                FileSystemType.EXT2,
                FileSystemType.EXT3,
                FileSystemType.EXT4 -> Long.MAX_VALUE

                else -> 900000L

            }

            val result = try {

                // withTimeoutOrNull returns null on expiry instead of throwing, so that case is
                // handled below; the catch covers a TimeoutCancellationException escaping the
                // block.
                withTimeoutOrNull(
                    timeout.toDuration(DurationUnit.MILLISECONDS)
                ) {

                    FormatBlockCoroutine(

                        fsType,
                        device,
                        clusterSize,
                        label,
                        quick,
                        largeDisk,
                        application,
                        wipe

                    )()

                }

            } catch (e: TimeoutCancellationException) {

                throw IOException("Format Time Out")

            }

            // FormatBlockCoroutine's result type is non-null, so null here means only that the
            // limit expired.
            result ?: throw IOException("Format Time Out")

        } finally {

            BravaLor.setFormatting(null)

        }

    }

}
