/*
 * Stores long-to-long pairs in an open-addressing hash table with linear probing, held in a
 * memory-mapped temporary file instead of on the heap. The file is one array of longs: keys fill
 * the first capacity slots, values fill the next capacity slots, and an occupancy bitset with one
 * bit per slot follows. Every lookup, insert and delete starts at hash(key) and mask and walks
 * forward until it finds the key or an unoccupied slot, so the bitset decides which slots are
 * live. Deletion reinserts the rest of the probe cluster so those walks stay unbroken. Call
 * release to flush, close and delete the file.
 */
package app.collections

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteOrder
import java.nio.LongBuffer
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel

class MappedLongLongMap @Throws(IOException::class) constructor(
    private val tempFile: File,
    expectedSize: Long
) : LongLongMap {

    /**
     * Always a power of two and at least 16, so slot indices wrap with a mask instead of a modulo.
     */
    @PublishedApi
    internal val capacity: Long
    private val mask: Long

    private val file: RandomAccessFile
    private val channel: java.nio.channels.FileChannel

    @PublishedApi
    internal val valuesOffset: Long

    @PublishedApi
    internal val occupancyOffset: Long

    /**
     * Stays 0 because keys occupy the first capacity longs of the file.
     */
    @PublishedApi
    internal var keysOffset = 0L
        private set

    /**
     * Number of live entries. put increments it only for new keys, not for overwrites.
     */
    private var count = 0L
    private val maxFill: Long

    // Mapped blocks of 2^27 longs each
    private val buffers: Array<MappedByteBuffer>
    /**
     * Long views over each mapped block, indexed in longs rather than bytes.
     */
    private val longBuffers: Array<LongBuffer>
    private val bufferCount: Int

    init {
        // Example: expectedSize 100 gives 100 / 0.75 = 133, plus 1 is 134, which rounds up to
        // capacity 256 with mask 255.
        capacity = nextPowerOfTwo(maxOf(16, (expectedSize / 0.75).toLong() + 1))
        mask = capacity - 1L

        // keys + values + occupancy bitset
        val values = 2 * capacity + ((capacity + 63) ushr 6)
        // For capacity 256 this is 2 * 256 + (256 + 63) / 64 = 516 longs, so the file length is
        // set to 4128 bytes.
        val totalBytes = values * 8L

        file = RandomAccessFile(tempFile, "rw")
        channel = file.channel
        file.setLength(totalBytes)

        // FileChannel.map max 2 GB; map the file in blocks of 2^27 longs (1 GiB)
        val longsPerBlock = 128L * 1024L * 1024L
        // Rounds up so a final partial block is still mapped. Block i starts at long i * 2^27, and
        // its byte size is trimmed to what remains of the file.
        bufferCount = ((values + longsPerBlock - 1L) / longsPerBlock).toInt()
        buffers = Array(bufferCount) { idx ->
            val offset = idx.toLong() shl BLOCK_SHIFT
            val bsize = minOf(longsPerBlock, values - offset) * 8L

            channel.map(FileChannel.MapMode.READ_WRITE, offset * 8L, bsize).apply {
                order(ByteOrder.nativeOrder())
            }
        }
        longBuffers = Array(bufferCount) { i -> buffers[i].asLongBuffer() }

        // put throws once count reaches 75% of capacity (192 of 256). At least one slot always
        // stays empty, so every probe loop stops.
        maxFill = (capacity * 0.75).toLong()
        // Values start right after the keys, and the bitset starts right after the values, both
        // measured in longs.
        valuesOffset = capacity
        occupancyOffset = 2 * valuesOffset
    }

    /**
     * Reads the long at a file position counted in longs. For example, position 2^27 + 5 reads
     * index 5 of block 1.
     */
    fun readLong(position: Long): Long {
        val bufferIdx = (position ushr BLOCK_SHIFT).toInt()
        // The upper bits select the block and the low 27 bits index within it.
        val localPos = (position and BLOCK_MASK).toInt()
        return longBuffers[bufferIdx][localPos]
    }

    fun writeLong(position: Long, value: Long) {
        val bufferIdx = (position ushr BLOCK_SHIFT).toInt()
        val localPos = (position and BLOCK_MASK).toInt()
        longBuffers[bufferIdx].put(localPos, value)
    }

    /**
     * Slot 70 maps to bitset word occupancyOffset + 1, bit 6.
     */
    @PublishedApi
    internal fun isOccupied(slot: Long): Boolean {
        val bucket = slot ushr 6
        val bit = slot and 63
        val wordOffset = occupancyOffset + bucket
        val word = readLong(wordOffset)
        return (word and (1L shl bit.toInt())) != 0L
    }

    /**
     * Read-modify-write of one bitset word, so the other 63 slots that share the word keep their
     * bits.
     */
    private fun setBit(slot: Long) {
        val bucket = slot ushr 6
        val bit = slot and 63
        val wordOffset = occupancyOffset + bucket
        val word = readLong(wordOffset)
        writeLong(wordOffset, word or (1L shl bit.toInt()))
    }

    private fun clearBit(slot: Long) {
        val bucket = slot ushr 6
        val bit = slot and 63
        val wordOffset = occupancyOffset + bucket
        val word = readLong(wordOffset)
        writeLong(wordOffset, word and (1L shl bit.toInt()).inv())
    }

    /**
     * Mixes the key with xor-shifts and multiplications so that nearby keys spread across slots,
     * then clears the sign bit so the result is never negative.
     */
    private fun hash(key: Long): Long {
        var h = key xor (key ushr 33)
        h *= -49064778989728563L
        h = h xor (h ushr 33)
        h *= -16661200361188733L
        h = h xor (h ushr 33)
        return h and Long.MAX_VALUE
    }

    /**
     * Copies the highest set bit of n - 1 into all lower bits, then adds one. For example, 134
     * becomes 133, then 255, then 256, and 16 stays 16.
     */
    private fun nextPowerOfTwo(n: Long): Long {
        var v = n - 1
        v = v or (v ushr 1)
        v = v or (v ushr 2)
        v = v or (v ushr 4)
        v = v or (v ushr 8)
        v = v or (v ushr 16)
        v = v or (v ushr 32)
        val r = v + 1
        return if (r < 16) 16 else r
    }

    /**
     * Empties the slot, then lifts each following entry of the cluster out and reinserts it with
     * put, which may move it back into the freed gap. Without this step, a later lookup could stop
     * at the gap and miss a key stored past it. The walk ends at the first unoccupied slot.
     */
    private fun backwardShiftDelete(slot: Long) {
        clearBit(slot)
        count--

        var cur = (slot + 1) and mask

        while (isOccupied(cur)) {
            val k = readLong(keysOffset + cur)
            val v = readLong(valuesOffset + cur)

            clearBit(cur)
            // Decrementing before put keeps count below maxFill, so the reinsert never throws.
            // The net change in count is minus one.
            count--

            put(k, v)

            cur = (cur + 1) and mask
        }
    }

    /**
     * Uses the same probe as get, but returns defaultValue instead of null when the key is absent.
     */
    override fun getOrDefault(key: Long, defaultValue: Long): Long {
        var slot = hash(key) and mask

        while (isOccupied(slot)) {
            if (readLong(keysOffset + slot) == key) {
                return readLong(valuesOffset + slot)
            }
            slot = (slot + 1) and mask
        }

        return defaultValue
    }

    override fun put(key: Long, value: Long) {
        // This check runs before probing, so at the limit even overwriting an existing key throws.
        if (count >= maxFill) {
            throw IllegalStateException("MappedLongLongMap is full ($count/$capacity).")
        }

        var slot = hash(key) and mask

        while (isOccupied(slot)) {
            if (readLong(keysOffset + slot) == key) {
                writeLong(valuesOffset + slot, value)
                return
            }

            slot = (slot + 1) and mask
        }

        // Reached only at an unoccupied slot, so the key is new and the count grows.
        writeLong(keysOffset + slot, key)
        writeLong(valuesOffset + slot, value)
        setBit(slot)

        count++
    }

    /**
     * Removing a key that is not present does nothing.
     */
    override fun remove(key: Long) {
        var slot = hash(key) and mask

        while (isOccupied(slot)) {
            if (readLong(keysOffset + slot) == key) {
                backwardShiftDelete(slot)
                return
            }

            slot = (slot + 1) and mask
        }
    }

    override fun containsKey(key: Long): Boolean {
        var slot = hash(key) and mask

        while (isOccupied(slot)) {
            if (readLong(keysOffset + slot) == key) {
                return true
            }

            slot = (slot + 1) and mask
        }

        return false
    }

    override fun clear() {
        // Only the occupancy words are zeroed. Old keys and values stay in the file but cannot be
        // reached, because every probe checks the bitset first.
        val occBytes = ((capacity + 63) ushr 6)
        for (i in 0 until occBytes) {
            writeLong(occupancyOffset + i, 0L)
        }
        count = 0
    }

    override fun isEmpty(): Boolean = count == 0L
    override fun isNotEmpty(): Boolean = count != 0L
    override fun size(): Long = count

    override fun get(key: Long): Long? {
        var slot = hash(key) and mask

        while (isOccupied(slot)) {
            if (readLong(keysOffset + slot) == key) {
                return readLong(valuesOffset + slot)
            }
            slot = (slot + 1) and mask
        }

        return null
    }

    /**
     * Visits entries in slot order across the whole capacity, so the cost follows capacity rather
     * than size.
     */
    override fun forEach(action: (Long, Long) -> Unit) {
        for (slot in 0 until capacity) {
            if (isOccupied(slot)) {
                val k = readLong(keysOffset + slot)
                val v = readLong(valuesOffset + slot)
                action(k, v)
            }
        }
    }

    /**
     * Flushes every mapped block to the file, then closes the channel and the file and deletes the
     * temporary file. An exception at any step skips the remaining steps and is not reported.
     */
    override fun release() {

        try {
            for (buffer in buffers) {
                buffer.force()
            }
            channel.close()
            file.close()

            if (tempFile.exists()) {
                tempFile.delete()
            }
        } catch (e: Exception) {
            // best-effort cleanup
        }
    }

    companion object {
        const val BLOCK_SHIFT = 27  // 2^27 = 134 217 728 longs per block
        const val BLOCK_SIZE = 1 shl BLOCK_SHIFT
        /**
         * Selects the low 27 bits of a position, which are its index inside a block.
         */
        const val BLOCK_MASK = (BLOCK_SIZE - 1).toLong()
    }

}
