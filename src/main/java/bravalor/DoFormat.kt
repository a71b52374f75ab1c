/*
 * Turns a format request into partition-table, wipe and file-system steps, and turns every failure
 * into a FAILED result with a short message.
 */
package bravalor

import android.app.Application
import app.filesystem.utils.MIB
import app.fat.FatOp
import com.torbera.filesystems.fs.ext.Ext
import com.torbera.filesystems.fs.ntfs.Ntfs
import partitions.PartitionTable
import storage.BlockDevice
import storage.PartitionBlockDevice

/**
 * Formats [device] as [fsType] with one partition from 1 MiB to the end: the MBR written by
 * [PartitionTable], then the file system on that partition, FAT12/16/32 (exFAT is refused by the
 * native side) through [FatOp.createFileSystem] and ext2/3/4 through [Ext.format]. NTFS is given
 * the whole device, since [Ntfs.format] writes the same MBR itself. Without [quick], or with
 * [wipe], the partition is zeroed first. [largeDisk] is taken as the callers give it: one MBR
 * partition serves every size the callers make.
 */
@Suppress("UNUSED_PARAMETER")
internal suspend fun doFormat(
    fsType: FileSystemType, device: BlockDevice, clusterSize: Int, label: String, quick: Boolean,
    largeDisk: Boolean?, application: Application, wipe: Boolean,
): ConversionResult<Unit?> {
    val failed = { message: String -> ConversionResult<Unit?>(BravaLorStatus.FAILED, message = message) }
    // NTFS returns here, before any partition table or wiping.
    if (fsType == FileSystemType.NTFS) {
        return if (Ntfs.init(device) && Ntfs.format(clusterSize, label)) ConversionResult(BravaLorStatus.SUCCESS) else failed("format failed")
    }
    val start = MIB.toLong()
    // Rounded down to whole blocks: a 9 MiB + 100 byte device with 512-byte blocks gives a
    // partition of exactly 8 MiB.
    val length = (device.size - start) / device.blockSize * device.blockSize
    if (length <= 0) return failed("the device is too small")
    // The MBR type code as two hex digits: FAT32, exFAT and the ext family each get their own, and
    // every other type gets the last one.
    val type = when (fsType) {
        FileSystemType.FAT32 -> "0c"
        FileSystemType.EXFAT -> "07"
        FileSystemType.EXT, FileSystemType.EXT2, FileSystemType.EXT3, FileSystemType.EXT4 -> "83"
        else -> "06"
    }
    if (!PartitionTable(listOf(PartitionTable.Entry(start, length, type, ""))).write(device)) return failed("can not write the partition table")
    val partition = PartitionBlockDevice(device, start, length)
    if (!quick || wipe) {
        val zeros = ByteArray(MIB)
        for (at in 0 until length step zeros.size.toLong()) {
            // The last chunk is cut short so it ends exactly at length.
            val n = minOf(zeros.size.toLong(), length - at).toInt()
            if (partition.write(at, zeros, 0, n) != n) return failed("can not clear the device")
        }
    }
    return when (fsType) {
        // The ext family attaches Ext to the partition, not the device; every other type goes to
        // FatOp, whose Unit result is re-wrapped as Unit? with its status and message.
        FileSystemType.EXT, FileSystemType.EXT2, FileSystemType.EXT3, FileSystemType.EXT4 ->
            if (Ext.attachDevice(partition) && Ext.format(fsType, clusterSize, label)) ConversionResult(BravaLorStatus.SUCCESS) else failed("format failed")
        else -> FatOp.createFileSystem(partition, clusterSize, label, false, false, fsType).let { ConversionResult(it.status, message = it.message) }
    }
}
