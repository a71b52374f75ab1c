/*
 * Turns byte-range reads and writes on one logical unit into whole-block SCSI commands. read() and
 * write() go through io(), which checks bounds, takes the lock and splits the range; blocks()
 * builds each READ(10) or WRITE(10) block, and transport() runs the command, data and status
 * exchange on the entry's connection. Failures travel inside as IOExceptions, which open() and
 * io() turn into false or -1 and a false state.
 */
package com.torbera.blockdevice.usb

import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import storage.BlockDevice

/**
 * A logical unit of a [UsbDeviceEntry] as a block device. SCSI commands (INQUIRY, TEST UNIT READY,
 * REQUEST SENSE, READ CAPACITY(10), READ(10), WRITE(10)) travel in the bulk-only transport's
 * command block wrapper, then the data, then the unit's command status wrapper. [open] asks the
 * unit who it is, waits until it is ready and reads its size; reads and writes take byte offsets
 * (unaligned ends are read, merged and written back whole) and run one at a time.
 */
class UsbBlockDevice internal constructor(private val entry: UsbDeviceEntry, private val lun: Int) : BlockDevice {
    /**
     * Held by open(), by each whole io() run and by close(), so only one exchange is in flight at
     * a time and close() waits for a running transfer.
     */
    private val lock = Any()
    /**
     * Incremented for every exchange, sense requests included; transport() rejects a status
     * wrapper that does not echo it.
     */
    private var tag = 0
    private val stateData = MutableLiveData(false)
    /**
     * Starts true, so read() and write() give -1 until open() succeeds.
     */
    @Volatile private var closed = true

    @Volatile override var size = 0L
        private set
    @Volatile override var blockSize = 512
        private set
    override val isClosed: Boolean get() = closed

    /** Vendor and product as the unit reports them (INQUIRY). */
    var vendor = ""
        private set
    var product = ""
        private set

    /** True while the unit is open and answers; false once it was closed or a transfer failed. */
    val state: LiveData<Boolean> get() = stateData

    /** False when the unit does not answer, is not ready or reports no capacity. */
    fun open(): Boolean = synchronized(lock) {
        try {
            val inquiry = ByteArray(36)
            // INQUIRY asking for 36 bytes, which hold the vendor and product fields read below.
            command(byteArrayOf(0x12, 0, 0, 0, 36, 0), inquiry, 0, inquiry.size, true)
            vendor = String(inquiry, 8, 8, Charsets.US_ASCII).trim()
            product = String(inquiry, 16, 16, Charsets.US_ASCII).trim()
            // A unit reports "unit attention" or "becoming ready" for a while after it is plugged in.
            var ready = false
            for (attempt in 0 until 5) {
                // TEST UNIT READY, an all-zero six-byte block with no data stage; status 0 means
                // ready.
                if (transport(ByteArray(6), null, 0, 0, true) == 0) { ready = true; break }
                Log.d(TAG, "Not ready: ${sense()}")
                SystemClock.sleep(100)
            }
            if (!ready) throw IOException("The unit is not ready: ${sense()}")
            val capacity = ByteArray(8)
            // READ CAPACITY(10) answers eight big-endian bytes: the last block's address, then the
            // block length.
            command(byteArrayOf(0x25, 0, 0, 0, 0, 0, 0, 0, 0, 0), capacity, 0, capacity.size, true)
            val data = ByteBuffer.wrap(capacity)
            blockSize = data.getInt(4).takeIf { it > 0 } ?: throw IOException("No block size")
            // The address is unsigned and names the last block, hence the +1: last address 1023
            // with 512-byte blocks gives 1024 × 512 = 524288 bytes.
            size = ((data.getInt(0).toLong() and 0xffffffffL) + 1) * blockSize
            closed = false
            publish(true)
            true
        } catch (e: IOException) {
            Log.w(TAG, "Can not open unit $lun of ${entry.usbDevice.deviceName}", e)
            publish(false)
            false
        }
    }

    override fun read(offset: Long, data: ByteArray, offsetInBuffer: Int, size: Int): Int =
        io(offset, size) { done, lba, skip, count ->
            if (skip == 0 && count % blockSize == 0) {
                blocks(READ_10, lba, count / blockSize, data, offsetInBuffer + done)
            } else {
                // With 512-byte blocks, offset 1000 and 100 bytes give skip 488 and a two-block
                // buffer starting at block 1, whose bytes 488 to 587 are copied out.
                val whole = ByteArray((skip + count + blockSize - 1) / blockSize * blockSize)
                blocks(READ_10, lba, whole.size / blockSize, whole, 0)
                System.arraycopy(whole, skip, data, offsetInBuffer + done, count)
            }
        }

    /**
     * random is ignored. An unaligned piece is read whole, patched and written back, so the other
     * bytes of its blocks keep their data.
     */
    override fun write(offset: Long, data: ByteArray, offsetInBuffer: Int, size: Int, random: Boolean): Int =
        io(offset, size) { done, lba, skip, count ->
            if (skip == 0 && count % blockSize == 0) {
                blocks(WRITE_10, lba, count / blockSize, data, offsetInBuffer + done)
            } else {
                val whole = ByteArray((skip + count + blockSize - 1) / blockSize * blockSize)
                blocks(READ_10, lba, whole.size / blockSize, whole, 0)
                System.arraycopy(data, offsetInBuffer + done, whole, skip, count)
                blocks(WRITE_10, lba, whole.size / blockSize, whole, 0)
            }
        }

    override fun close() {
        synchronized(lock) { closed = true }
        publish(false)
    }

    /**
     * Runs [step] over the range in pieces of at most [MAX_BYTES]: the bytes done, the first block, the
     * bytes to skip in it and the piece's length. Gives [size], or -1 on failure.
     */
    private inline fun io(offset: Long, size: Int, step: (Int, Long, Int, Int) -> Unit): Int {
        // Checked before the lock; size is 0 until open(), so an unopened unit refuses any
        // non-empty range.
        if (offset < 0 || size < 0 || offset + size > this.size) return -1
        synchronized(lock) {
            if (closed) return -1
            try {
                var done = 0
                while (done < size) {
                    val pos = offset + done
                    // When blockSize divides MAX_BYTES, only the first piece skips bytes. Offset 0
                    // and 200000 bytes give 65536-byte pieces at blocks 0, 128 and 256, then 3392
                    // bytes at block 384 through the merge path.
                    val skip = (pos % blockSize).toInt()
                    val count = minOf(size - done, MAX_BYTES - skip)
                    step(done, pos / blockSize, skip, count)
                    done += count
                }
                return size
            } catch (e: IOException) {
                Log.w(TAG, "Transfer at $offset failed", e)
                publish(false)
                return -1
            }
        }
    }

    /**
     * Layout is opcode, flags, the 32-bit big-endian block address, a reserved byte, the 16-bit
     * block count and a control byte; the data length is count times blockSize.
     */
    private fun blocks(opcode: Int, lba: Long, count: Int, data: ByteArray, offset: Int) {
        val cb = ByteBuffer.allocate(10).put(opcode.toByte()).put(0).putInt(lba.toInt()).put(0)
            .putShort(count.toShort()).put(0).array()
        command(cb, data, offset, count * blockSize, opcode == READ_10)
    }

    /** Runs a command; a failed status is reported with the unit's sense data. */
    private fun command(cb: ByteArray, data: ByteArray?, offset: Int, length: Int, toHost: Boolean) {
        val status = transport(cb, data, offset, length, toHost)
        if (status != 0) throw IOException("SCSI command 0x%02x failed (status %d): %s".format(cb[0], status, sense()))
    }

    /** REQUEST SENSE: the unit's sense key and additional sense code of the last failure. */
    private fun sense(): String {
        val sense = ByteArray(18)
        return try {
            // Fixed-format sense: the key is in the low four bits of byte 2, and ASC and ASCQ are
            // in bytes 12 and 13. A failure of this request yields text, not an exception.
            if (transport(byteArrayOf(0x03, 0, 0, 0, 18, 0), sense, 0, sense.size, true) != 0) "no sense data"
            else "sense key 0x%x, ASC 0x%02x, ASCQ 0x%02x".format(sense[2].toInt() and 0x0f, sense[12], sense[13])
        } catch (e: IOException) {
            "no sense data (${e.message})"
        }
    }

    /** One bulk-only transport exchange: command wrapper, data, status wrapper. Gives the status. */
    private fun transport(cb: ByteArray, data: ByteArray?, offset: Int, length: Int, toHost: Boolean): Int {
        val connection = entry.connection ?: throw IOException("The device is closed")
        // 31 little-endian bytes: signature, tag, expected data length, direction (0x80 for device
        // to host), LUN, command length, then the command zero-padded to 16 bytes.
        val cbw = ByteBuffer.allocate(CBW_SIZE).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(CBW_SIGNATURE).putInt(++tag).putInt(length)
            .put(if (toHost) 0x80.toByte() else 0).put(lun.toByte()).put(cb.size.toByte()).put(cb).array()
        if (connection.bulkTransfer(entry.outEndpoint, cbw, CBW_SIZE, TIMEOUT) != CBW_SIZE) throw IOException("Command not sent")
        var done = 0
        while (done < length) {
            val piece = minOf(length - done, MAX_TRANSFER)
            val endpoint = if (toHost) entry.inEndpoint else entry.outEndpoint
            val n = connection.bulkTransfer(endpoint, data, offset + done, piece, TIMEOUT)
            if (n <= 0) throw IOException("Data transfer failed after $done of $length bytes")
            done += n
            // A short read ends the data stage; the status wrapper is still read after it.
            if (toHost && n < piece) break
        }
        val csw = ByteArray(CSW_SIZE)
        // The 13-byte status wrapper holds signature, tag and residue, then at offset 12 the
        // status, 0 for passed.
        if (connection.bulkTransfer(entry.inEndpoint, csw, CSW_SIZE, TIMEOUT) != CSW_SIZE) throw IOException("No command status")
        val status = ByteBuffer.wrap(csw).order(ByteOrder.LITTLE_ENDIAN)
        if (status.getInt(0) != CSW_SIGNATURE || status.getInt(4) != tag) throw IOException("Invalid command status")
        return csw[12].toInt()
    }

    private fun publish(value: Boolean) {
        // setValue works only on the main thread; other threads post the value instead.
        if (Looper.myLooper() == Looper.getMainLooper()) stateData.value = value else stateData.postValue(value)
    }

    private companion object {
        const val TAG = "UsbBlockDevice"
        const val CBW_SIGNATURE = 0x43425355
        const val CSW_SIGNATURE = 0x53425355
        const val CBW_SIZE = 31
        const val CSW_SIZE = 13
        const val READ_10 = 0x28
        const val WRITE_10 = 0x2a
        const val TIMEOUT = 5000
        /** Bytes per bulk transfer call and per READ(10) / WRITE(10) command. */
        const val MAX_TRANSFER = 16384
        const val MAX_BYTES = 65536
    }
}
