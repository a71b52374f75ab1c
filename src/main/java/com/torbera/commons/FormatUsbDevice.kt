/*
 * Formats a connected device held in the ref, through IsoUtils.initialize or BravaLor.format, then
 * verifies it. A missing or disconnected device gives DeviceNotFoundException, and a FAILED status
 * or unreadable table gives a plain Exception. OperationCanceledException comes while IsoUtils
 * reports running. The result is returned only after the paused flag clears.
 */
package com.torbera.commons

import app.resources.DeviceNotFoundException
import app.resources.OperationCanceledException
import bravalor.ConversionResult
import bravalor.BravaLor
import garvotor.ImageReport
import kotlin.jvm.internal.Ref
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import partitions.PartitionTable
import storage.BlockDevice

suspend fun formatUsbDevice(
    deviceRef: Ref.ObjectRef<BlockDevice>,
    fileSystem: BravaLor.FileSystemType,
    useBravaLorForNtfs: Boolean,
    imageReport: ImageReport,
): ConversionResult<Unit> {

    // A null reference throws before any state check.
    val device = deviceRef.element
        ?: throw DeviceNotFoundException()

    // A null state value counts as disconnected, just like a closed device.
    if (device.isClosed() || device.stateLiveData()?.value != true) {
        throw DeviceNotFoundException()
    }

    // NTFS uses IsoUtils.initialize unless useBravaLorForNtfs is set. Every other file system always
    // goes through BravaLor.format.
    val formatResult = if (fileSystem == BravaLor.FileSystemType.NTFS && !useBravaLorForNtfs) {
        IsoUtils.initialize(
            MyApplication.getInstance(),
            device,
            imageReport.label
        )
    } else {
        BravaLor.format(
            MyApplication.getInstance(),
            device,
            fileSystem,
            0,
            imageReport.label,
            true,
            useBravaLorForNtfs,
            useBravaLorForNtfs && fileSystem == BravaLor.FileSystemType.NTFS,
            imageReport
        )
    }

    // Only FAILED aborts; any other status goes on to the read-back check.
    if (formatResult.status == BravaLor.BravaLorStatus.FAILED) {
        throw Exception("USB Formatting Failed")
    }

    // Formatting counts as failed unless the partition table can be read back with entries.
    val table = PartitionTable.read(deviceRef.element ?: throw DeviceNotFoundException())
    if (table?.entries == null) {
        throw Exception("Failed to read partition table after formatting")
    }

    // Cancellation is checked once, and then the code polls every 100 ms until the application
    // stops running.
    if (IsoUtils.isRunning()) {
        // The format has already run when this throws, and nothing here undoes it.
        throw OperationCanceledException()
    }
    while (MyApplication.getInstance().paused) {
        delay(100.milliseconds)
    }

    return formatResult
}
