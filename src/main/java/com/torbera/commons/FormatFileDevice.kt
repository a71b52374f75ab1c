/*
 * Formats the block device held in the ref with BravaLor, then checks the result. It waits while
 * the application's paused flag is set and throws on a FAILED status or an unreadable partition
 * table. Otherwise it returns BravaLor's result unchanged.
 */
package com.torbera.commons

import bravalor.ConversionResult
import bravalor.BravaLor
import bravalor.BravaLor.FileSystemType
import bravalor.BravaLor.BravaLorStatus
import kotlin.jvm.internal.Ref
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import partitions.PartitionTable
import storage.BlockDevice

suspend fun formatFileDevice(
    fileBlockDevice: Ref.ObjectRef<BlockDevice?>,
    fileSystemType: FileSystemType?,
    forceWrite: Boolean,
    volumeLabel: String
): ConversionResult<Unit?> {
    // A null or closed device throws before anything is written.
    if (fileBlockDevice.element == null || fileBlockDevice.element!!.isClosed) {
        throw Exception("Main file block device is not available")
    }
    var formatResult: ConversionResult<Unit?>
    // BravaLor.format's eighth argument is true only for forced NTFS.
    formatResult = BravaLor.format(
        MyApplication.getApplication(),
        fileBlockDevice.element!!,
        fileSystemType,
        0,
        volumeLabel,
        true,
        forceWrite,
        (forceWrite && fileSystemType == FileSystemType.NTFS)
    )
    // Polls every 100 ms while paused, so the checks below run only once the application is no
    // longer paused.
    while (MyApplication.getApplication().paused) {
        delay(100.milliseconds)
    }
    if (formatResult.status == BravaLorStatus.FAILED) {
        throw Exception("File Formatting Failed")
    }
    // The partition table is re-read only to confirm the formatted image is readable. The result
    // is discarded.
    val pt = PartitionTable.read(fileBlockDevice.element)
    if (pt == null || pt.entries == null) {
        throw Exception("Failed to read partition table from File after formatting")
    }
    return formatResult
}
