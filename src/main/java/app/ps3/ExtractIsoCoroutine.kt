/*
 * Extracts the entries of a split ISO image into a new timestamped folder under outputParent,
 * writing each entry's byte range to its own document. run resolves a source device through
 * findSplitDir, sums the part sizes into a progress total, then for each part checks cancellation,
 * waits while the app is paused, recreates its relative folder and copies it with copyLargePart or
 * copyRange through one shared 128 KiB buffer. The written and lastReport fields are shared by run
 * and reportProgress, which throttles callbacks. In finally, partCache is cleared and a source
 * device other than isoDevice is closed and its file deleted.
 */
package app.ps3

import androidx.documentfile.provider.DocumentFile
import app.resources.OperationCanceledException
import com.torbera.commons.MyApplication
import java.io.File
import kotlinx.coroutines.delay
import storage.UriBlockDevice
import kotlin.time.Duration.Companion.milliseconds

class ExtractIsoCoroutine(
    private val isoDevice: UriBlockDevice,
    private val sourceDir: DocumentFile,
    private val outputParent: DocumentFile,
    private val isCancelled: () -> Boolean,
    private val skipLargeFiles: Boolean,
    private val onProgress: (Long, Long, String) -> Unit
) {
    /**
     * Running byte total across all parts, increased by the commit callbacks of both copy paths.
     */
    private var written = 0L
    private var lastReportTime = 0L
    private var lastReportFileName = ""

    suspend fun run(): Ps3OperationResult {
        // partCache is cleared here and again in finally, so each run starts and ends with it
        // empty.
        partCache.clear()

        // When null, the run fails before any output folder is created.
        val localSrcDevice: UriBlockDevice = findSplitDir(isoDevice, sourceDir)
            ?: return Ps3OperationResult(false, "Split ISO parts directory is required for .iso.0 inputs")

        return try {
            val parts = listParts(localSrcDevice)
            var total = 0L
            for (part in parts) {
                // Negative sizes count as zero, so sizes 10, -1 and 5 give a total of 15.
                total += part.size.coerceAtLeast(0L)
            }

            val buffer = ByteArray(128 * 1024)

            // Only the last extension is dropped, so "game.iso.0" becomes "game.iso".
            val fileNameWithoutExt = isoDevice.fileName.substringBeforeLast('.').ifBlank {
                "PS3_GAME"
            }
            // Appending epoch seconds gives each run its own folder name.
            val outputDir = "${fileNameWithoutExt}_extracted_${System.currentTimeMillis() / 1000}"
            val root = outputParent.createDirectory(outputDir)
                ?: return Ps3OperationResult(false, "Cannot create output directory: $outputDir")

            // Resetting here lets the same instance be run more than once with progress starting
            // from zero.
            written = 0
            lastReportTime = 0
            lastReportFileName = ""

            for (part in parts) {
                if (isCancelled()) {
                    throw OperationCanceledException()
                }

                // wait while the application is paused
                while (MyApplication.getApplication().paused) {
                    delay(100.milliseconds)
                }

                // A path "PS3_GAME/USRDIR/EBOOT.BIN" gives name "EBOOT.BIN" and folder
                // "PS3_GAME/USRDIR"; a path without a slash gives an empty folder.
                val partName = part.path.substringAfterLast('/').ifBlank { "unnamed.bin" }
                val relativeDir = part.path.substringBeforeLast("/", "")
                val target = createFolder(root, relativeDir)
                    ?: return Ps3OperationResult(false, "Cannot create folder: $relativeDir")

                // parts of this size or larger go through the large-file copy path
                if (skipLargeFiles && part.size >= 0xFFFF0001L) {
                    copyLargePart(
                        srcDevice = localSrcDevice,
                        part = part,
                        outputDir = target,
                        buffer = buffer,
                        { delta ->
                            written += delta
                            reportProgress(written, total, partName, false)
                        },
                        isCanceled = isCancelled
                    )
                } else {
                    val outputFile = target.createFile("application/octet-stream", partName)
                        ?: return Ps3OperationResult(false, "Cannot create file: $partName")

                    val output = MyApplication.getApplication()
                        .contentResolver
                        .openOutputStream(outputFile.uri)
                        ?: return Ps3OperationResult(false, "Cannot open output stream")

                    output.use { stream ->
                        copyRange(
                            src = localSrcDevice,
                            start = part.sector * 2048L,
                            length = part.size,
                            buffer = buffer,
                            writeData = { data, len ->
                                stream.write(data, 0, len)
                            },
                            commitWritten = { delta ->
                                written += delta
                                reportProgress(written, total, partName, false)
                            },
                            isCanceled = isCancelled
                        )
                    }
                }
            }

            // Forced, so the final count is delivered even within the 500 ms throttle window.
            reportProgress(written, total, "", true)

            Ps3OperationResult(
                success = true,
                message = "",
                outputPath = root.uri.toString()
            )

        } catch (e: OperationCanceledException) {
            // Cancellation propagates to the caller instead of becoming a failed result.
            throw OperationCanceledException()
        } catch (e: Exception) {
            Ps3OperationResult(false, e.message ?: "Extract failed")

        } finally {
            partCache.clear()
            // Identity comparison: only a separate device from findSplitDir is closed and deleted.
            if (localSrcDevice !== isoDevice) {
                closeAndDelete(localSrcDevice)
            }
        }
    }

    /**
     * A call is dropped only when it is unforced, within 500 ms of the last report and for the
     * same name; a new file name is reported at once.
     */
    private fun reportProgress(
        current: Long,
        total: Long,
        name: String,
        force: Boolean
    ) {
        val now = System.currentTimeMillis()

        if (!force &&
            now - lastReportTime < 500 &&
            name == lastReportFileName
        ) return

        lastReportTime = now
        lastReportFileName = name

        onProgress(
            current.coerceAtMost(total),
            total,
            name
        )
    }

    /**
     * Exceptions are swallowed so cleanup in finally cannot replace the run's result.
     */
    private fun closeAndDelete(device: UriBlockDevice) {
        try {
            val path = device.uri.path
            device.close()
            if (!path.isNullOrBlank()) {
                File(path).delete()
            }
        } catch (e: Exception) {
            // cleanup failures are ignored
        }
    }

}
