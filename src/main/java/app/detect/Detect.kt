/*
 * Probes a block device's first sector for a boot signature and an ASCII type label, with one
 * check per file system.
 */
package app.detect

import storage.BlockDevice

// Boot-sector signatures (sector 0 of a volume, ending in 55 AA) of the file systems the app mounts.

private fun hasLabel(device: BlockDevice, offset: Int, label: String): Boolean {
    val sector = ByteArray(512)
    // A short or failed read counts as no match.
    if (device.read(0, sector, 0, sector.size) != sector.size) return false
    if (sector[510] != 0x55.toByte() || sector[511] != 0xAA.toByte()) return false
    // Compares exactly label.length bytes at offset, so the padding spaces in each label must
    // match too.
    return String(sector, offset, label.length, Charsets.US_ASCII) == label
}

/** A FAT volume whose type label does not name the FAT width. */
fun isFat(device: BlockDevice): Boolean = hasLabel(device, 54, "FAT     ")

fun isFat12(device: BlockDevice): Boolean = hasLabel(device, 54, "FAT12   ")

fun isFat16(device: BlockDevice): Boolean = hasLabel(device, 54, "FAT16   ")

fun isFat32(device: BlockDevice): Boolean = hasLabel(device, 82, "FAT32   ")

fun isExFat(device: BlockDevice): Boolean = hasLabel(device, 3, "EXFAT   ")

fun isNtfs(device: BlockDevice): Boolean = hasLabel(device, 3, "NTFS    ")
