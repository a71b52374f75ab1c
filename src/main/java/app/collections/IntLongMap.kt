/*
 * Maps Int keys to Long values by open addressing over power-of-two parallel arrays, with a BitSet
 * recording which slots hold entries. Every operation starts at the key's scrambled hash masked to
 * the table and walks forward one slot at a time. Growth before the table fills keeps a clear slot
 * for each walk to stop at. Removal repairs the probe chain by re-inserting the entries after the
 * freed slot.
 */
package app.collections

import java.util.BitSet

class IntLongMap(initialCapacity: Int = 1024) {
    @PublishedApi
    internal var keys = IntArray(tableSizeFor(initialCapacity))

    @PublishedApi
    internal var values = LongArray(keys.size)

    @PublishedApi
    internal var occupied = BitSet(keys.size)
    private var size = 0
    /**
     * With 1024 slots the table doubles once 768 entries are stored.
     */
    private var threshold = (keys.size * 0.75).toInt()
    private var mask = keys.size - 1

    val length: Int get() = size

    fun isEmpty(): Boolean = size == 0

    fun isNotEmpty(): Boolean = size != 0

    /**
     * Smears the highest set bit into every lower bit and adds one, giving the next power of two
     * with a floor of 16: 20 becomes 19, then 31, then 32.
     */
    private fun tableSizeFor(capacity: Int): Int {
        var n = capacity - 1
        n = n or (n ushr 1)
        n = n or (n ushr 2)
        n = n or (n ushr 4)
        n = n or (n ushr 8)
        n = n or (n ushr 16)
        return if (n + 1 < 16) 16 else n + 1
    }

    /**
     * Mixes the high and low halves so that keys differing only in a few bits land apart; clearing
     * the sign bit keeps the index non-negative.
     */
    private fun hash(key: Int): Int {
        var h = key
        h = h xor (h ushr 16)
        h *= 0x45d9f3b
        h = h xor (h ushr 16)
        h *= 0x45d9f3b
        h = h xor (h ushr 16)
        return h and 0x7fffffff
    }

    fun put(key: Int, value: Long) {
        // Growth is decided before the lookup, so replacing an existing key's value can also
        // double the table.
        if (size >= threshold) {
            if (keys.size >= maxCapacity) {
                throw IllegalStateException("IntLongMap exceeded maximum safety capacity")
            }

            resize()
        }

        var index = hash(key) and mask

        // Each miss advances one slot, and the mask wraps the end of the table back to slot 0.
        while (occupied[index]) {
            if (keys[index] == key) {
                values[index] = value
                return
            }

            index = (index + 1) and mask
        }

        keys[index] = key
        values[index] = value
        occupied.set(index)
        size++
    }

    /**
     * The Long is boxed; null means the walk met a clear slot before the key.
     */
    fun get(key: Int): Long? {
        var index = hash(key) and mask
        while (occupied[index]) {
            if (keys[index] == key) return values[index]
            index = (index + 1) and mask
        }
        return null
    }

    fun getOrDefault(key: Int, defaultValue: Long): Long = get(key) ?: defaultValue

    fun containsKey(key: Int): Boolean {
        var index = hash(key) and mask
        while (occupied[index]) {
            if (keys[index] == key) return true
            index = (index + 1) and mask
        }
        return false
    }

    /**
     * Removing a key that is not present does nothing.
     */
    fun remove(key: Int) {
        var index = hash(key) and mask
        while (occupied[index]) {
            if (keys[index] == key) {
                removeAt(index)
                return
            }
            index = (index + 1) and mask
        }
    }

    private fun removeAt(index: Int) {
        occupied.clear(index)
        size--
        // Re-insert the rest of the probe cluster so later lookups don't stop at the freed slot.
        var idx = (index + 1) and mask
        while (occupied[idx]) {
            val k = keys[idx]
            val v = values[idx]
            // The entry is taken out and counted down before put re-inserts it, so size stays
            // right whether it lands earlier in the cluster or in the same slot.
            occupied.clear(idx)
            size--
            put(k, v)
            idx = (idx + 1) and mask
        }
    }

    private fun resize() {
        val oldKeys = keys
        val oldValues = values
        val oldOccupied = occupied
        // Twice the length; size is zeroed because each put below counts an entry back, and the
        // new threshold sits well above the old count, so no nested resize occurs.
        val newCap = oldKeys.size shl 1
        keys = IntArray(newCap)
        values = LongArray(newCap)
        occupied = BitSet(newCap)
        mask = newCap - 1
        threshold = (newCap * 0.75).toInt()
        size = 0
        var i = oldOccupied.nextSetBit(0)
        while (i != -1) {
            put(oldKeys[i], oldValues[i])
            i = oldOccupied.nextSetBit(i + 1)
        }
    }

    fun clear() {
        // Oversized tables are swapped for 16384-slot arrays to hand memory back; smaller ones
        // only clear the bitset and leave old keys and values unread.
        if (keys.size > 16384) {
            keys = IntArray(16384)
            values = LongArray(16384)
            occupied = BitSet(16384)
            mask = 16384 - 1
            threshold = (16384 * 0.75).toInt()
        } else {
            occupied.clear()
        }

        size = 0
    }

    fun reset() = clear()

    /**
     * Walks set bits in ascending slot order, which is not insertion order.
     */
    inline fun forEach(action: (Int, Long) -> Unit) {
        var i = occupied.nextSetBit(0)
        while (i != -1) {
            action(keys[i], values[i])
            i = occupied.nextSetBit(i + 1)
        }
    }

    companion object {
        // Upper bound on the table length, scaled to the available heap.
        private val maxCapacity by lazy {
            // Takes at least 64 MiB of heap, uses 25% of it below 128 MiB and 35% above, and
            // divides by 16 bytes per slot, clamped to 2^20 to 2^28. A 1 GiB heap gives 375809638
            // / 16 = 23488102.
            val maxMemory = Runtime.getRuntime().maxMemory().coerceAtLeast(64L * 1024L * 1024L)
            val percent = if (maxMemory < 128L * 1024L * 1024L) 0.25 else 0.35
            val entryBytes = (Int.SIZE_BYTES + Long.SIZE_BYTES + 4)
            val cap = ((maxMemory * percent) / entryBytes).toLong()
            cap.coerceAtLeast(1L shl 20).coerceAtMost(1L shl 28).toInt()
        }
    }
}
