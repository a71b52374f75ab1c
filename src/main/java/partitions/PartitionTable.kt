/*
 * Reads and writes a device's partition layout. read looks at sector 0: with no 0xAA55 mark, or
 * when a file-system detector accepts the device, the result is one whole-device entry. A
 * protective 0xEE slot leads to parsing the GPT; otherwise the used MBR slots are listed. write
 * builds a fresh MBR from up to four entries.
 */
package partitions

import app.detect.isExFat
import app.detect.isFat
import app.detect.isFat12
import app.detect.isFat16
import app.detect.isFat32
import app.detect.isNtfs
import java.nio.ByteBuffer
import java.nio.ByteOrder
import storage.BlockDevice

/**
 * The partitions of a device from its MBR or GPT. A device that holds a FAT, exFAT or NTFS volume
 * directly, or has no table, is one partition over the whole device.
 */
class PartitionTable(val entries: List<Entry>) {
    /**
     * A partition: [offset] and [length] in bytes on the device, [type] (the MBR type byte as two hex
     * digits, or the GPT type GUID) and [name] (GPT only).
     */
    data class Entry(val offset: Long, val length: Long, val type: String, val name: String)

    /** Writes the entries (four at most) as the MBR of [device]; false when it can not be written. */
    fun write(device: BlockDevice): Boolean {
        /**
         * The block starts zeroed, so everything outside the slots, boot code included, is written
         * as zero; blockSize must be at least 512 for the signature to fit.
         */
        val mbr = ByteBuffer.allocate(device.blockSize).order(ByteOrder.LITTLE_ENDIAN)
        entries.take(4).forEachIndexed { i, e ->
            val at = 446 + 16 * i
            // CHS fields 0xFEFFFF: "use the LBA fields".
            for (chs in listOf(at + 1, at + 5)) mbr.put(chs, 0xFE.toByte()).put(chs + 1, 0xFF.toByte()).put(chs + 2, 0xFF.toByte())
            // toInt(16) expects the two hex digits that read gives MBR entries, e.g. "0c" stores
            // 12; offsets become sector counts, e.g. 1048576 with 512-byte blocks stores 2048.
            mbr.put(at + 4, e.type.toInt(16).toByte())
                .putInt(at + 8, (e.offset / device.blockSize).toInt()).putInt(at + 12, (e.length / device.blockSize).toInt())
        }
        mbr.putShort(510, 0xAA55.toShort())
        return device.write(0, mbr.array(), 0, mbr.capacity()) == mbr.capacity()
    }

    companion object {
        private fun sector(device: BlockDevice, lba: Long, count: Int = 1): ByteBuffer? {
            val data = ByteArray(device.blockSize * count)
            if (device.read(lba * device.blockSize, data, 0, data.size) != data.size) return null
            return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        }

        /** Null when the device can not be read. */
        fun read(device: BlockDevice?): PartitionTable? {
            device ?: return null
            val mbr = sector(device, 0) ?: return null
            val whole = PartitionTable(listOf(Entry(0, device.size, "", "")))
            if (mbr.getShort(510) != 0xAA55.toShort()) return whole
            // A bare volume's boot sector also ends in 0xAA55, so the detectors run before the
            // slots are trusted.
            if (isFat(device) || isFat12(device) || isFat16(device) || isFat32(device) || isExFat(device) || isNtfs(device)) return whole
            // Slots sit at 446, 462, 478 and 494; a zero type byte marks an empty slot.
            val slots = (0 until 4).map { 446 + 16 * it }.filter { mbr.get(it + 4).toInt() != 0 }
            if (slots.any { mbr.get(it + 4) == 0xEE.toByte() }) return readGpt(device) ?: whole
            val entries = slots.map {
                val type = mbr.get(it + 4).toInt() and 0xff
                // The 32-bit fields are unsigned, hence the mask; e.g. LBA 2048 and 204800 sectors
                // at 512 bytes give offset 1048576 and length 104857600.
                Entry((mbr.getInt(it + 8).toLong() and 0xffffffffL) * device.blockSize,
                    (mbr.getInt(it + 12).toLong() and 0xffffffffL) * device.blockSize, "%02x".format(type), "")
            }.filter { it.offset > 0 && it.length > 0 && it.offset + it.length <= device.size }
            // Only the four primary slots are read; if none passes the bounds filter, the whole
            // device stands as one entry.
            return if (entries.isEmpty()) whole else PartitionTable(entries)
        }

        private fun readGpt(device: BlockDevice): PartitionTable? {
            val header = sector(device, 1) ?: return null
            if (String(header.array(), 0, 8, Charsets.US_ASCII) != "EFI PART") return null
            val first = header.getLong(72)
            val count = header.getInt(80)
            val size = header.getInt(84)
            // Rounds up to whole sectors, e.g. 128 entries of 128 bytes at 512 bytes per block
            // read 32 sectors.
            val table = sector(device, first, ((count.toLong() * size + device.blockSize - 1) / device.blockSize).toInt()) ?: return null
            val entries = (0 until count).map { it * size }.filter { table.getLong(it) != 0L || table.getLong(it + 8) != 0L }.map {
                // The first three GUID groups are stored little-endian and the last two
                // big-endian; Formatter prints negative Int and Short values as unsigned, so each
                // group keeps its width.
                val guid = "%08x-%04x-%04x-%04x-%012x".format(table.getInt(it), table.getShort(it + 4), table.getShort(it + 6),
                    java.lang.Short.reverseBytes(table.getShort(it + 8)), table.order(ByteOrder.BIG_ENDIAN).getLong(it + 8) and 0xffffffffffffL)
                // order() changes the shared buffer, so it goes back to little-endian before the
                // name and LBAs are read.
                table.order(ByteOrder.LITTLE_ENDIAN)
                val name = String(table.array(), it + 56, 72, Charsets.UTF_16LE).trimEnd('\u0000')
                val start = table.getLong(it + 32)
                // The end LBA is inclusive: start 2048 and end 206847 give 204800 sectors.
                Entry(start * device.blockSize, (table.getLong(it + 40) - start + 1) * device.blockSize, guid, name)
            }
            return PartitionTable(entries)
        }
    }
}
