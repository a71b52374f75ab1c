/*
 * Stores a set of primitive longs in an open-addressing hash table with linear probing over a
 * power-of-two array. Occupancy is tracked in a hand-built bitset of longs, one bit per slot, so
 * any long, including zero, can be a key. Lookups, inserts and removals all walk from the hashed
 * slot to the first clear bit. Removal re-inserts the rest of the run, and growth doubles the
 * table at three quarters full.
 */
package app.collections

import kotlin.math.max

class LongHashSet(
    initialCapacity: Int = 1 shl 10,
) {
    @PublishedApi
    internal var keys = LongArray(tableSizeFor(initialCapacity))

    @PublishedApi
    internal var used = LongArray((keys.size + 63) ushr 6)
    private var size = 0
    private var threshold = (keys.size * LOAD_FACTOR).toInt()
    private var mask = keys.size - 1

    fun add(key: Long): Boolean {
        if (size >= threshold) {
            // Once the table reaches the memory-based cap and is filled to threshold, add throws
            // IllegalStateException instead of doubling.
            if (keys.size >= safetyCapacity()) error("LongSet exceeded maximum safety capacity")
            rehash()
        }
        var idx = hash(key) and mask
        while (true) {
            if (!isSet(idx)) {
                keys[idx] = key
                setBit(idx)
                size++
                return true
            }
            // An equal key found before an empty slot means it is already present, so nothing
            // changes.
            if (keys[idx] == key) return false
            idx = (idx + 1) and mask
        }
    }

    operator fun contains(key: Long): Boolean {
        var idx = hash(key) and mask
        while (true) {
            if (!isSet(idx)) return false
            if (keys[idx] == key) return true
            idx = (idx + 1) and mask
        }
    }

    fun remove(key: Long) {
        var idx = hash(key) and mask
        while (true) {
            if (!isSet(idx)) return
            if (keys[idx] == key) break
            idx = (idx + 1) and mask
        }
        removeAt(idx)
    }

    /**
     * Size drops once more for each moved key because add raises it again, so the net change is
     * minus one and these adds never rehash.
     */
    private fun removeAt(startIdx: Int) {
        var idx = startIdx
        clearBit(idx)
        size--
        idx = (idx + 1) and mask
        // re-insert the rest of the probe run so later lookups still reach them
        while (isSet(idx)) {
            val key = keys[idx]
            clearBit(idx)
            size--
            add(key)
            idx = (idx + 1) and mask
        }
    }

    inline fun forEach(block: (Long) -> Unit) {
        // Checks the bit of every slot in turn, so keys are visited in slot order.
        keys.forEachIndexed { index, element ->
            if (isSet(index)) block(element)
        }
    }

    fun clear() {
        if (keys.size > (1 shl 14)) {
            keys = LongArray(1 shl 14)
            // 16384 slots need 256 words of bits.
            used = LongArray((1 shl 14) ushr 6)
            mask = (1 shl 14) - 1
            threshold = ((1 shl 14) * LOAD_FACTOR).toInt()
        } else {
            // Zeroing the bits empties the table, and values left in keys can no longer be
            // reached.
            used.fill(0L)
        }
        size = 0
    }

    private fun rehash() {
        val oldKeys = keys
        val oldBitset = used
        val newCapacity = keys.size shl 1
        keys = LongArray(newCapacity)
        used = LongArray(newCapacity + 63 ushr 6)
        mask = newCapacity - 1
        threshold = (newCapacity * LOAD_FACTOR).toInt()
        // Size restarts at zero because each add below counts its key again under the doubled
        // threshold.
        size = 0
        oldKeys.forEachIndexed { index, element ->
            if (oldBitset[index.ushr(6)].and(1L.shl(index)) != 0L) {
                add(element)
            }
        }
    }

    @PublishedApi
    internal fun isSet(index: Int) = used[index ushr 6].and(1L shl index) != 0L

    private fun setBit(index: Int) {
        used[index ushr 6] = used[index ushr 6].or(1L shl index)
    }

    private fun clearBit(index: Int) {
        used[index ushr 6] = used[index ushr 6].and((1L shl index).inv())
    }

    // bit mixing so that close keys spread over the table
    private fun hash(key: Long): Int {
        var h = (key xor (key ushr 0x21)) * -0x0AE502812AA7333L
        h = (h xor (h ushr 0x21)) * -16661200361188733L
        h = h xor (h ushr 0x21)
        // Keeps only the low 32 bits of the mix, with the sign bit cleared before masking.
        return h.toInt() and 0x7fffffff
    }

    private fun tableSizeFor(capacity: Int): Int {
        // Rounds up to a power of two with a floor of 16: 1000 gives 1024, and 0 or 1 give 16.
        var n = capacity - 1
        n = n or (n ushr 1)
        n = n or (n ushr 2)
        n = n or (n ushr 4)
        n = n or (n ushr 8)
        n = n or (n ushr 16)
        return max(n + 1, 16)
    }

    fun isEmpty() = size == 0

    fun isNotEmpty() = size > 0

    fun size() = size

    fun reset() = clear()

    companion object {
        private const val LOAD_FACTOR = 0.75

        private val maxCapacity =
            lazy {
                // At 1 GiB with fraction 0.35 and 12 bytes per slot, the cap is about 31.3 million
                // slots, clamped to between 2^20 and 2^28.
                val maxMemory = Runtime.getRuntime().maxMemory().coerceAtLeast(64L shl 20)
                val memoryFraction =
                    if (maxMemory < (128 shl 20)) {
                        0.25
                    } else {
                        0.35
                    }
                // x * memoryFraction / 12 = capacity

                val bytesPerSlot = 8 + 4 // bytes budgeted per slot

                (maxMemory * memoryFraction / bytesPerSlot)
                    .toLong()
                    .coerceAtLeast(1L shl 20)
                    .coerceAtMost(1L shl 28)
                    .toInt()
            }

        fun safetyCapacity() = maxCapacity.value
    }
}
