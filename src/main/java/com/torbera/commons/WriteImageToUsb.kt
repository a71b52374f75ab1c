/*
 * Copies a source partition device into the first partition of the target device in buffer-sized
 * chunks. Copying resumes at the shared IsoUtils.startBytes offset. The target's partition table
 * is read first, and the source must fit the target partition. At most every 500 ms, progress
 * percentages and a rate are written into progressData and passed to onProgress. While not
 * connected, failures are rethrown as DeviceNotFoundException, and other failures propagate
 * unchanged.
 */
package com.torbera.commons

import app.resources.DeviceNotFoundException
import app.resources.OperationCanceledException
import bravalor.ConversionResult
import bravalor.BravaLor
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import partitions.PartitionTable
import storage.BlockDevice
import storage.PartitionBlockDevice

suspend fun writeImageToUsb(
    deviceRef: Ref.ObjectRef<BlockDevice>,
    sourceRef: Ref.ObjectRef<PartitionBlockDevice>,
    toBeWritten: Long,
    bufferSize: Int,
    buffer: ByteArray,
    progressData: java.util.HashMap<String, Any>,
    onProgress: (Map<String, Any>) -> Unit,
): ConversionResult<Unit> {

    // Any exception raised while the USB connected state is not true is rethrown as
    // DeviceNotFoundException.
    try {
        if (IsoUtils.isRunning()) {
            throw OperationCanceledException()
        }

        // Wait while the app is paused
        while (MyApplication.getInstance().paused) {
            delay(100.milliseconds)
        }

        // With no target device, the call ends as DeviceNotFoundException before anything is read.
        val device = deviceRef.element ?: throw DeviceNotFoundException()

        // Get partition information
        val partitionTable = PartitionTable.read(device)
        // ifEmpty turns an empty list into null, so a missing table and an empty one both throw.
        val entries = partitionTable?.entries?.ifEmpty { null }
            ?: throw Exception("Failed to read partition table entries from target device")

        // Use the first partition
        val partition = entries[0]
        // Reads deviceRef.element again and spans only the first entry's offset and length.
        val newPartition =
            PartitionBlockDevice(
                deviceRef.element ?: throw DeviceNotFoundException(),
                partition.offset,
                partition.length
            )

        // Probed before its size is read.
        newPartition.probe()

        val targetSize = newPartition.size

        if (targetSize <= 0) {
            throw Exception("Failed to get target partition size")
        }

        // Despite its name, this holds the size of the source device.
        val currentTargetSize = sourceRef.element?.size ?: throw Exception("Failed to get source size")

        // Equal sizes are allowed. Only a larger source fails.
        if (currentTargetSize > newPartition.size) {
            throw Exception("Failed: Source size larger than target partition size")
        }

        // Both denominators are clamped to at least 1, so an empty source or a zero estimate
        // cannot divide by zero.
        val totalTargetSize = max(currentTargetSize, 1L).toFloat()
        val writeTotalEst = max(toBeWritten, 1L).toFloat()

        // IsoUtils.startBytes is the shared offset into both source and target, so copying resumes
        // from its current value.
        while (IsoUtils.startBytes < currentTargetSize) {
            if (IsoUtils.isRunning()) {
                throw OperationCanceledException()
            }

            // wait before proceeding
            while (MyApplication.getInstance().paused) {
                delay(100.milliseconds)
            }

            // Calculate how much to read
            val bytesToRead = min(
                bufferSize.toLong(),
                currentTargetSize - IsoUtils.startBytes
            ).toInt()

            // The source reference is read again on every pass.
            val file = sourceRef.element ?: throw Exception("Null File Block Device")

            // Read from source
            val bytesRead = file.read(IsoUtils.startBytes, buffer, 0, bytesToRead)
            if (bytesRead < 0) {
                throw Exception("Failed to read data from source")
            }

            // Write to target
            val bytesWritten = newPartition.write(
                IsoUtils.startBytes,
                buffer,
                0,
                bytesRead
            )
            if (bytesWritten < 0) {
                throw Exception("Failed to write data to target")
            }

            // The offset advances by the bytes actually written, so any unwritten remainder is
            // read again on the next pass.
            IsoUtils.startBytes += bytesWritten

            val currentTime = System.currentTimeMillis()
            // IsoUtils.totalBytes holds the time of the last report, which limits reports to one
            // every 500 ms at most.
            val time = currentTime - IsoUtils.totalBytes
            if (time >= 500) {
                // The rate is computed from the bytes copied since the last report, with
                // IsoUtils.startTime holding that byte position, and the elapsed milliseconds.
                val copying =
                    IsoUtils.computeRate(IsoUtils.startBytes - IsoUtils.startTime, time)

                // A percentage of the source. For example, 250 of 1000 bytes gives 25.00.
                val currentProgress = (IsoUtils.startBytes * 100.0f) / totalTargetSize

                // IsoUtils.writtenBytes is read as it stands. This loop advances only startBytes.
                val writeProgress = (IsoUtils.writtenBytes * 100.0f) / writeTotalEst
                val copyProgress = (IsoUtils.startBytes * 100.0f) / totalTargetSize
                // For example, 80% copy progress and 40% write progress give 60% total.
                val totalProgress = 0.5f * copyProgress + 0.5f * writeProgress

                // Store progress information in data map
                progressData["currentProgress"] = String.format(
                    Locale.US,
                    "%.2f",
                    currentProgress
                )
                progressData["totalProgress"] = String.format(
                    Locale.US,
                    "%.2f",
                    totalProgress
                )
                progressData["speed"] = copying

                // Trigger progress callback with the data
                onProgress(progressData)

                // The report time and byte position become the baseline for the next interval.
                IsoUtils.totalBytes = currentTime
                IsoUtils.startTime = IsoUtils.startBytes
            }
        }
        // Returned once startBytes reaches the source size. If it already has, success comes
        // without any copying.
        return ConversionResult<Unit>(BravaLor.BravaLorStatus.SUCCESS)
    } catch (e: Exception) {
        // When the device is still connected, other errors, including OperationCanceledException,
        // propagate unchanged.
        if (e is DeviceNotFoundException || USB.connectedState().value != true) {
            throw DeviceNotFoundException()
        } else {
            throw e
        }
    }

}
