/*
 * Wraps a block device, optionally with the UsbDeviceEntry it came from, and runs checks on it.
 * The setters fill it in; load() then derives name and readOnly, which makes test() and the
 * capacity checks skip writing. reloadPartitionTable() reads partitions on the IO dispatcher, and
 * close() closes the block device before the entry.
 */
package com.torbera.commons

import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.LiveData
import com.torbera.blockdevice.usb.UsbBlockDevice
import com.torbera.blockdevice.usb.UsbDeviceEntry
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import partitions.PartitionTable
import storage.BlockDevice
import storage.UriBlockDevice

/**
 * A device the app may work on (a USB stick, a picked image file, the SD card): its block device,
 * the stick it belongs to, its name and write mode, its partitions, and the checks it passes before
 * it becomes [USB.currentDevice].
 */
class DeviceInfo {
    private var entry: UsbDeviceEntry? = null
    private var device: BlockDevice? = null
    @Volatile private var testing = true

    var name = ""
        private set
    var readOnly = false
        private set
    /**
     * Volatile because reloadPartitionTable() writes it on an IO thread; null until read or when
     * no table is found.
     */
    @Volatile var partitions: List<PartitionTable.Entry>? = null
        private set

    fun setUsbDevice(entry: UsbDeviceEntry?) { this.entry = entry }
    fun setBlockDevice(device: BlockDevice) { this.device = device }
    fun setTesting(testing: Boolean) { this.testing = testing }

    fun usbDevice(): UsbDeviceEntry? = entry
    fun blockDevice(): BlockDevice? = device

    /** Whether the device still answers (a USB stick; null for the other kinds). */
    fun state(): LiveData<Boolean>? = (device as? UsbBlockDevice)?.state

    /** Reads the name that the device panel shows and whether the device can be written. */
    fun load() {
        val d = device
        val usb = entry?.usbDevice
        name = when {
            // Blank manufacturer and product names are dropped; if neither is left, the system's
            // device name is used.
            usb != null -> listOfNotNull(usb.manufacturerName, usb.productName).filter { it.isNotBlank() }.joinToString(" ").ifBlank { usb.deviceName }
            d is UriBlockDevice -> DocumentFile.fromSingleUri(MyApplication.getApplication(), d.uri)?.name ?: d.uri.toString()
            d is shell.RootBlockDevice -> d.path.substringAfterLast('/')
            else -> d?.javaClass?.simpleName ?: ""
        }
        // Only a picked file without a write channel is read-only; USB sticks and other kinds
        // count as writable.
        readOnly = d is UriBlockDevice && !d.isWriteChannelOpen
    }

    /** Opens the device: a USB unit is asked who it is and how big it is. */
    fun open(): Boolean = when (val d = device) {
        // For devices that are not USB, nothing is sent; a device not already closed counts as
        // open.
        null -> false
        is UsbBlockDevice -> d.open()
        else -> !d.isClosed
    }

    /**
     * 0 when the first and the last sector read, and (unless read-only) the last one written back
     * reads the same; -1 no device, -2 smaller than [MIN_SIZE], -3 the first sector, -4 the last
     * sector can not be read, -5 writing it back fails.
     */
    fun test(): Int {
        val d = device ?: return -1
        if (d.size < MIN_SIZE) return -2
        val sector = ByteArray(d.blockSize)
        if (d.read(0, sector, 0, sector.size) != sector.size) return -3
        // Start of the last sector: a 1 MiB device with 512-byte blocks gives 1048064.
        val last = d.size - d.blockSize
        if (d.read(last, sector, 0, sector.size) != sector.size) return -4
        if (readOnly) return 0
        val again = ByteArray(sector.size)
        // Writes back the bytes just read, so the sector's content is unchanged when the check
        // passes.
        if (d.write(last, sector, 0, sector.size) != sector.size) return -5
        if (d.read(last, again, 0, again.size) != again.size || !again.contentEquals(sector)) return -5
        return 0
    }

    /** The capacity check over a few places: false for a stick that holds less than it reports. */
    fun quickCheck(): Boolean = capacityCheck(16)

    /** The capacity check over many places. */
    fun fullCheck(): Boolean = capacityCheck(256)

    /**
     * Writes a mark naming its sector to [points] sectors spread over the device, then reads them
     * all back: a counterfeit stick maps the sectors past its real size onto earlier ones, so a later
     * mark overwrites an earlier one. The sectors get their old data back. Read-only devices pass.
     */
    private fun capacityCheck(points: Int): Boolean {
        val d = device ?: return false
        if (readOnly) return true
        val size = d.blockSize
        val sectors = d.size / size
        // Spread evenly up to the last sector: 2048 sectors and 16 points give 127, 255, and so on
        // up to 2047. distinct() drops repeats on devices with fewer sectors than points.
        val lbas = (1..points).map { (sectors - 1) * it / points }.distinct()
        // A failed read returns false before anything is written, so the device is untouched.
        val saved = lbas.map { lba -> ByteArray(size).also { if (d.read(lba * size, it, 0, size) != size) return false } }
        try {
            for (lba in lbas) if (d.write(lba * size, mark(lba, size), 0, size) != size) return false
            val read = ByteArray(size)
            // Each sector must show its own mark; one reused buffer holds the reads.
            return lbas.all { lba -> d.read(lba * size, read, 0, size) == size && read.contentEquals(mark(lba, size)) }
        } finally {
            // Restores every point, also after an early return or an exception.
            lbas.forEachIndexed { i, lba -> d.write(lba * size, saved[i], 0, size) }
        }
    }

    private fun mark(lba: Long, size: Int): ByteArray = ByteArray(size).also {
        val data = ByteBuffer.wrap(it)
        // Fills every whole 8-byte slot with the LBA XOR MARK, so each sector's mark differs;
        // bytes past the last full slot stay zero.
        while (data.remaining() >= 8) data.putLong(lba xor MARK)
    }

    /** Reads the partition table again (after a format, for example). */
    suspend fun reloadPartitionTable() = withContext(Dispatchers.IO) {
        partitions = PartitionTable.read(device)?.entries
    }

    /** Closes the block device and gives the stick back to the system. */
    fun close() {
        // Closes the block device first, then the entry releases the interface and the device.
        device?.close()
        entry?.close()
    }

    private companion object {
        const val MIN_SIZE = 1024L * 1024
        const val MARK = 0x5553424d41524b00L
    }
}
