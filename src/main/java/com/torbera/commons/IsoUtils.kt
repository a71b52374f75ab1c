/*
 * Runs USB storage jobs (image writes, partitioning, formatting, ejecting, saving, and zeroing the
 * start and end of a device), each inside withContext on the context from y0_2.c(). All progress
 * state lives in this single object, so only one job is expected at a time. writeImage,
 * partitionDevice and formatDevice set running on entry and clear every counter through reset in a
 * finally block, whether they succeed or throw. reportProgress builds a progress map from
 * totalBytes, writtenBytes, startBytes and startTime and hands it to the caller's onProgress.
 */
package com.torbera.commons

import android.app.Application
import com.google.common.collect.Comparators
import bravalor.FileSystemType
import fs.Volume
import kotlinx.coroutines.withContext
import model.ImageInfo
import model.TaskResult
import pd.y0_2
import storage.BlockDevice
import storage.StorageDevice

/**
 * ISO utilities.
 *
 * Callers supply:
 *  - an Application context
 *  - a [BlockDevice] for USB I/O
 *  - an onProgress callback giving every progress update as a map of values
 */
object IsoUtils {

    // ── Mutable job state (reset between jobs) ────────────────────────────────
    @Volatile
    private var running:      Boolean = false
    /**
     * Reported as "total"; writeImage sets it to sizeBytes or, when that is null, to volume.size.
     */
    private var totalBytes:   Long    = 0L
    private var writtenBytes: Long    = 0L
    /**
     * Value of writtenBytes when the current job began, so speed counts only bytes written since
     * then.
     */
    private var startBytes:   Long    = 0L
    private var startTime:    Long    = 0L

    /**
     * Characters that sanitizeFileName replaces with '_' before a name reaches saveTo.
     */
    private val INVALID_FILE_CHARS = charArrayOf('*', '?', '<', '>', ':', '|')

    fun markRunning() {
        running = true
    }

    fun isRunning(): Boolean = running

    fun getWrittenBytes(): Long = writtenBytes

    /** Called by the write's progress listener, so progress reports carry the bytes written. */
    fun setWrittenBytes(bytes: Long) {
        writtenBytes = bytes
    }

    private fun reset() {
        // Sets running to false and every counter to zero; called from the finally blocks and from
        // finishJob.
        running = false; totalBytes = 0L; writtenBytes = 0L; startBytes = 0L; startTime = 0L
    }

    /** bytes/sec, or 0 when elapsedMs ≤ 0. */
    private fun computeRatePerSecond(bytesWritten: Long, elapsedMs: Long): Long =
        if (elapsedMs > 0) bytesWritten * 1000L / elapsedMs else 0L

    // ── Private helpers ───────────────────────────────────────────────────────

    private fun sanitizeFileName(fileName: String): String {
        var result = fileName
        // Example: "a:b?.iso" becomes "a_b_.iso"; all other characters pass through unchanged.
        for (char in INVALID_FILE_CHARS) { result = result.replace(char, '_') }
        return result
    }

    private suspend fun checkImage(volume: Volume, image: ImageInfo): Boolean =
        withContext(y0_2.c()) {
            // An image exactly as large as the volume still passes.
            image.size <= volume.size
        }

    private suspend fun copyImage(
        image: ImageInfo,
        volume: Volume,
        onProgress: (Map<String, Any>) -> Unit,
        progressStart: Float
    ): Boolean = withContext(y0_2.c()) {
        // progressStart is passed straight through; writeImage always passes 0f.
        image.copyTo(volume, progressStart, onProgress)
    }

    // ── Jobs ──────────────────────────────────────────────────────────────────

    /** Zeroes the first and the last 128 KiB of [blockDevice]. */
    suspend fun cleanupUSBDevice(blockDevice: BlockDevice) {
        // One zero-filled 128 KiB buffer is reused for both ends of the device.
        val zeroBuffer = ByteArray(131072)

        var bytesToWrite = 131072
        var offset = 0L
        while (bytesToWrite > 0) {
            // The chunk size equals the remaining count, so this loop runs once with a single
            // 131072-byte write.
            val writeSize = Comparators.min(131072, bytesToWrite)
            blockDevice.write(offset, zeroBuffer, 0, writeSize)
            bytesToWrite -= writeSize
            offset += writeSize
        }

        bytesToWrite = 131072
        // Start of the final 131072 bytes, measured back from the device size.
        offset = blockDevice.size - 131072
        while (bytesToWrite > 0) {
            val writeSize = Comparators.min(131072, bytesToWrite)
            blockDevice.write(offset, zeroBuffer, 0, writeSize)
            bytesToWrite -= writeSize
            offset += writeSize.toLong()
        }
    }

    suspend fun reportProgress(onProgress: (Map<String, Any>) -> Unit): TaskResult<Unit> =
        withContext(y0_2.c()) {
            // Speed is computed by multiplying before dividing to keep precision. For example,
            // 5,000,000 bytes since startBytes over 2,000 ms gives 2,500,000 bytes per second.
            // Zero or negative elapsed time yields 0.
            val elapsed = System.currentTimeMillis() - startTime
            onProgress(
                mapOf(
                    "total" to totalBytes,
                    "written" to writtenBytes,
                    "speed" to computeRatePerSecond(writtenBytes - startBytes, elapsed)
                )
            )
            TaskResult.Success(Unit)
        }

    suspend fun finishJob(onProgress: (Map<String, Any>) -> Unit): TaskResult<Unit> =
        withContext(y0_2.c()) {
            reset()
            // Because reset runs first, this map always reports running as false.
            onProgress(mapOf("running" to running))
            TaskResult.Success(Unit)
        }

    suspend fun writeImage(
        volume: Volume,
        fileSystemType: FileSystemType,
        sizeBytes: Long? = null,
        mode: ImageInfo.Mode,
        quick: Boolean = false,
        bootable: Boolean = false,
        onProgress: (Map<String, Any>) -> Unit
    ): TaskResult<Unit> = withContext(y0_2.c()) {
        markRunning()
        startTime = System.currentTimeMillis()
        // Using the current writtenBytes as the baseline makes the reported speed start from zero
        // for this job.
        startBytes = writtenBytes
        totalBytes = sizeBytes ?: volume.size
        try {
            volume.format(fileSystemType, quick, bootable)
            val image = volume.readImage(mode)
            // && short-circuits, so copyImage runs only when the image fits; if either step
            // returns false, the result is Error.
            if (checkImage(volume, image) && copyImage(image, volume, onProgress, 0f)) {
                TaskResult.Success(Unit)
            } else {
                TaskResult.Error(IllegalStateException("Image could not be written"))
            }
        } finally {
            // Clears state even if format, readImage or the copy throws, so isRunning returns
            // false afterwards.
            reset()
        }
    }

    suspend fun saveImage(
        application: Application,
        blockDevice: BlockDevice,
        fileName: String
    ): TaskResult<Unit> = withContext(y0_2.c()) {
        blockDevice.saveTo(application, sanitizeFileName(fileName))
    }

    suspend fun partitionDevice(
        device: StorageDevice,
        onProgress: (Map<String, Any>) -> Unit
    ): TaskResult<Unit> = withContext(y0_2.c()) {
        markRunning()
        try {
            // The device's own TaskResult is returned unchanged.
            device.partition(onProgress)
        } finally {
            reset()
        }
    }

    suspend fun formatDevice(
        device: StorageDevice,
        onProgress: (Map<String, Any>) -> Unit
    ): TaskResult<Unit> = withContext(y0_2.c()) {
        markRunning()
        try {
            device.format(onProgress)
        } finally {
            reset()
        }
    }

    suspend fun ejectDevice(
        device: StorageDevice,
        force: Boolean,
        onProgress: (Map<String, Any>) -> Unit
    ): TaskResult<Unit> = withContext(y0_2.c()) {
        // Ejecting leaves running and the counters untouched.
        device.eject(force, onProgress)
    }
}
