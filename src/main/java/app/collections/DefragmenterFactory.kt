/*
 * Reads the first sector of a partition through DiskIO and chooses a defragmenter from the
 * boot-sector labels, or returns null when none matches. The exFAT case only compares the OEM
 * name. The FAT32 case also needs the two-byte boot signature at the end of the sector.
 */
package app.collections

import bravalor.BravaLor
import java.nio.ByteBuffer
import java.nio.ByteOrder

object DefragmenterFactory {
    /**
     * Creates a [Defragmenter] for the given partition when [BravaLor] is available.
     * Detects the file system from the labels in the boot sector.
     */
    suspend fun create(diskIO: DiskIO): Defragmenter? {
        // No sector is read when BravaLor reports that it is unavailable.
        if (!BravaLor.isAvailable()) return null

        val sector = ByteBuffer.allocateDirect(SectorSize).apply {
            order(ByteOrder.LITTLE_ENDIAN)
        }

        // A failed read returns null rather than throwing.
        if (!diskIO.readSectors(BootSector.toLong(), 1, sector)) return null

        sector.position(0)
        val sectorBytes = ByteArray(SectorSize)
        sector.get(sectorBytes)
        val oemName = String(sectorBytes, OemNameOffset, OemNameLength)
        val fsType = String(sectorBytes, FsTypeOffset, FsTypeLength)
        // The signature is assembled low byte first, so 0x55 at byte 510 and 0xAA at byte 511 give
        // 0xAA55.
        val signature = (sectorBytes[BootSignatureOffset].toInt() and 0xFF) or
            ((sectorBytes[BootSignatureOffset + 1].toInt() and 0xFF) shl 8)

        return when {
            // The OEM name is compared including its trailing spaces, because all eight bytes are
            // decoded.
            oemName == ExFatOemName -> {
                ExFatDefragmenter(diskIO)
            }
            fsType == Fat32FsType &&
                signature == BootSignature -> {
                Fat32Defragmenter(diskIO)
            }
            else -> null
        }
    }

    private const val SectorSize = 512
    private const val BootSector = 0L
    private const val OemNameOffset = 3
    private const val OemNameLength = 8
    private const val FsTypeOffset = 82
    private const val FsTypeLength = 8
    private const val BootSignatureOffset = 510
    private const val BootSignature = 0xAA55

    private val ExFatOemName = "EXFAT   "
    private val Fat32FsType = "FAT32   "
}
