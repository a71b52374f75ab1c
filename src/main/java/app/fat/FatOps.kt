/*
 * Holds the blocking native FAT calls behind FatOp, each a thin pass-through to Fat except file
 * info and formatting, which also build ConversionResult values.
 */
package app.fat

import bravalor.BravaLor.BravaLorStatus
import bravalor.BravaLor.FileSystemType
import bravalor.ConversionResult
import bravalor.UsbFile
import com.torbera.filesystems.fs.fat.Fat
import com.torbera.filesystems.fs.fat.FatFile
import format.FormatListener
import storage.BlockDevice

// The blocking bodies of FatOp's calls; FatOp runs them on Dispatchers.IO.

internal fun getTotalSpaceOp(): Long = Fat.getVolumeSize()

internal fun getFreeSpaceOp(): Long = Fat.getAvailableSpace()

internal fun getVolumeNameOp(): String = Fat.getVolumeName()

internal fun isDirectoryOp(path: String): Boolean = Fat.exists(path, true)

internal fun isFileOp(path: String): Boolean = Fat.exists(path, false)

/** Size and FAT date of [path] without opening it; a folder gets zeros. */
internal fun getFileInfoOp(path: String, isDirectory: Boolean): ConversionResult<UsbFile> {
    // Normalizes first, so the name taken after the last slash and the stored path agree; a folder
    // skips the stat call and gets zeros.
    val p = Fat.normalizePath(path)
    val stat = if (isDirectory) LongArray(2) else Fat.getFileStat(p)
    return ConversionResult(BravaLorStatus.SUCCESS, FatFile(p.substringAfterLast("/"), isDirectory, p, stat[0], stat[1], 0))
}

/** Formats [blockDevice] as FAT12/16/32 (exFAT is refused by the native side). */
internal fun createFileSystemOp(
    compatMode: Boolean,
    useBackup: Boolean?,
    blockDevice: BlockDevice,
    volumeName: String,
    listener: FormatListener?,
    fileSystemType: FileSystemType,
    clusterSize: Int,
): ConversionResult<Unit> {
    val done = try {
        // && stops before formatting when initDevice fails; either false ends as "format failed".
        Fat.initDevice(blockDevice) && Fat.format(fileSystemType, clusterSize, volumeName)
    } catch (e: Exception) {
        // An exception returns from the function at once with its message, skipping the progress
        // report.
        return ConversionResult(BravaLorStatus.FAILED, message = e.message)
    }
    if (!done) return ConversionResult(BravaLorStatus.FAILED, message = "format failed")
    // The listener hears only a single 100 at the end, never intermediate steps.
    listener?.onProgress(100f)
    return ConversionResult(BravaLorStatus.SUCCESS)
}

/** The FAT file system as the probe names it. */
typealias FatFileSystem = FatOp
