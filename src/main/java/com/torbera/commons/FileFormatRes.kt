package com.torbera.commons

import app.resources.OperationCanceledException
import bravalor.ConversionResult
import bravalor.BravaLor
import bravalor.BravaLor.FileSystemType
import bravalor.BravaLor.BravaLorStatus
import garvotor.ImageReport
import kotlin.jvm.internal.Ref
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import partitions.PartitionTable
import storage.FileBlockDevice

suspend fun fileFormatRes(
    fileBlockDevice: Ref.ObjectRef<FileBlockDevice?>,
    fileSystemType: FileSystemType?,
    forceWrite: Boolean,
    convertedReport: ImageReport
): ConversionResult<Unit?> {
    if (fileBlockDevice.element == null || !fileBlockDevice.element!!.isReady()) {
        throw Exception("Main file block device is not available")
    }
    var formatResult: ConversionResult<Unit?>
    // NTFS without forceWrite goes through IsoUtils.initialize. Every other case uses
    // BravaLor.format, whose eighth argument is true only for forced NTFS.
    if (fileSystemType == FileSystemType.NTFS && !forceWrite) {
        formatResult = IsoUtils.initialize(
            MyApplication.getInstance(),
            fileBlockDevice.element!!,
            convertedReport.getVolumeLabel()
        )
    } else {
        formatResult = BravaLor.format(
            MyApplication.getInstance(),
            fileBlockDevice.element!!,
            fileSystemType,
            0,
            convertedReport.getVolumeLabel(),
            true,
            forceWrite,
            (forceWrite && fileSystemType == FileSystemType.NTFS),
            convertedReport
        )
    }
    // Cancellation is checked after formatting returns, so a canceled run throws even if the
    // format succeeded.
    if (IsoUtils.isRunning()) {
        throw OperationCanceledException()
    }
    while (MyApplication.getInstance()
            .isRunning()
    ) {
        delay(100.milliseconds)
    }
    if (formatResult.status == BravaLorStatus.FAILED) {
        throw Exception("File Formatting Failed")
    }
    // The partition table is re-read only to confirm the formatted image is readable. The result
    // is discarded.
    val pt = PartitionTable.read(fileBlockDevice.element)
    if (pt == null || pt.getEntries() == null) {
        throw Exception("Failed to read partition table from File after formatting")
    }
    return formatResult
}
