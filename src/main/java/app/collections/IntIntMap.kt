/*
 * Maps Int keys to Int values by open addressing: keys and values sit in parallel arrays whose
 * length is a power of two, and a BitSet marks the slots in use. put, get, containsKey and remove
 * each start at a key's hashed slot and step forward until they meet the key or a clear bit. put
 * grows the table before it fills, so every probe reaches a clear slot and stops.
 */
package app.collections

import java.util.BitSet

class IntIntMap(initialCapacity: Int = 1024) {
    @PublishedApi
    internal var keys = IntArray(tableSizeFor(initialCapacity))

    @PublishedApi
    internal var values = IntArray(keys.size)

    @PublishedApi
    internal var occupied = BitSet(keys.size)
    private var size = 0
    /**
     * Resize point at three quarters of the table, for example 768 of 1024 slots.
     */
    private var threshold = (keys.size * 0.75).toInt()
    private var mask = keys.size - 1

    val length: Int get() = size

    fun isEmpty(): Boolean = size == 0

    fun isNotEmpty(): Boolean = size != 0

    /**
     * Rounds up to the next power of two by spreading the top set bit rightwards, with a floor of
     * 16: 1000 becomes 999, then 1023, then 1024, and 10 gives 16. A power-of-two length is what
     * lets `and mask` stand in for a modulo.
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
     * Scrambles the bits so that nearby keys spread across slots; the final mask clears the sign
     * bit, so the index is never negative.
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

    fun put(key: Int, value: Int) {
        // The growth check runs before the key is looked up, so even overwriting an existing key
        // can double the table.
        if (size >= threshold) {
            if (keys.size >= maxCapacity) {
                throw IllegalStateException("IntIntMap exceeded maximum safety capacity")
            }

            resize()
        }

        var index = hash(key) and mask

        // Linear probing: each miss moves one slot on, and the mask wraps the last slot back to 0.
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
     * Returns a boxed Int, or null when a clear slot comes before the key; getOrDefault turns that
     * null into the caller's default.
     */
    fun get(key: Int): Int? {
        var index = hash(key) and mask
        while (occupied[index]) {
            if (keys[index] == key) return values[index]
            index = (index + 1) and mask
        }
        return null
    }

    fun getOrDefault(key: Int, defaultValue: Int): Int = get(key) ?: defaultValue

    fun containsKey(key: Int): Boolean {
        var index = hash(key) and mask
        while (occupied[index]) {
            if (keys[index] == key) return true
            index = (index + 1) and mask
        }
        return false
    }

    /**
     * A key that is not present leaves the map unchanged.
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
            // Clearing the slot and lowering size first lets put count the entry again, which can
            // place it earlier in the cluster or back in the same slot.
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
        // Doubles the length; size restarts at 0 because each put below adds one back, and the new
        // threshold is high enough that those puts never resize again.
        val newCap = oldKeys.size shl 1
        keys = IntArray(newCap)
        values = IntArray(newCap)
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
        // Tables above 16384 slots are replaced by fresh 16384-slot arrays so that memory is
        // released; smaller tables only drop their occupied bits, and the stale keys and values
        // left behind are never read.
        if (keys.size > 16384) {
            keys = IntArray(16384)
            values = IntArray(16384)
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
     * Visits entries in slot order, not insertion order.
     */
    inline fun forEach(action: (Int, Int) -> Unit) {
        var i = occupied.nextSetBit(0)
        while (i != -1) {
            action(keys[i], values[i])
            i = occupied.nextSetBit(i + 1)
        }
    }

    companion object {
        // Upper bound on the table length, scaled to the available heap.
        private val maxCapacity by lazy {
            // The heap limit has a floor of 64 MiB; 25% of it is used below 128 MiB and 35%
            // otherwise, divided by 12 bytes per slot and clamped to 2^20 to 2^28. A 1 GiB heap
            // gives 375809638 / 12 = 31317469.
            val maxMemory = Runtime.getRuntime().maxMemory().coerceAtLeast(64L * 1024L * 1024L)
            val percent = if (maxMemory < 128L * 1024L * 1024L) 0.25 else 0.35
            val entryBytes = (Int.SIZE_BYTES + Int.SIZE_BYTES + 4)
            val cap = ((maxMemory * percent) / entryBytes).toLong()
            cap.coerceAtLeast(1L shl 20).coerceAtMost(1L shl 28).toInt()
        }
    }
}
