/*
 * Maps Int keys to objects of type T using the same open-addressing layout: parallel key and value
 * arrays of power-of-two length plus a BitSet of used slots. Lookups probe linearly from the
 * hashed slot to the key or a clear bit. Unlike the primitive maps, freed and cleared slots have
 * their value reset to null, so removed objects are not kept reachable.
 */
package app.collections

import java.util.BitSet

class IntObjectMap<T>(initialCapacity: Int = 1024) {
    @PublishedApi
    internal var keys = IntArray(tableSizeFor(initialCapacity))

    @PublishedApi
    internal var values = arrayOfNulls<Any?>(keys.size)

    @PublishedApi
    internal var occupied = BitSet(keys.size)
    private var size = 0
    /**
     * The threshold is three quarters of the slots, for example 768 for 1024.
     */
    private var threshold = (keys.size * 0.75).toInt()
    private var mask = keys.size - 1

    val length: Int get() = size

    fun isEmpty(): Boolean = size == 0

    fun isNotEmpty(): Boolean = size != 0

    /**
     * Returns the next power of two at or above the capacity, minimum 16: 1000 rounds to 1024. The
     * mask arithmetic depends on that power-of-two length.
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
     * Scrambles the key so that sequential keys do not cluster, and masks off the sign bit so the
     * slot index is non-negative.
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

    @Suppress("UNCHECKED_CAST")
    fun put(key: Int, value: T) {
        // Because this check comes before the lookup, overwriting a present key can still trigger
        // a resize.
        if (size >= threshold) {
            if (keys.size >= maxCapacity) {
                throw IllegalStateException("IntObjectMap exceeded maximum safety capacity")
            }

            resize()
        }

        var index = hash(key) and mask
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

    @Suppress("UNCHECKED_CAST")
    fun get(key: Int): T? {
        var index = hash(key) and mask
        while (occupied[index]) {
            if (keys[index] == key) return values[index] as T
            index = (index + 1) and mask
        }
        return null
    }

    fun containsKey(key: Int): Boolean {
        var index = hash(key) and mask
        while (occupied[index]) {
            if (keys[index] == key) return true
            index = (index + 1) and mask
        }
        return false
    }

    /**
     * A missing key leaves the map untouched.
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

    @Suppress("UNCHECKED_CAST")
    private fun removeAt(index: Int) {
        occupied.clear(index)
        // Nulling the value drops the map's reference to the removed object.
        values[index] = null
        size--
        // Re-insert the rest of the probe cluster so later lookups don't stop at the freed slot.
        var idx = (index + 1) and mask
        while (occupied[idx]) {
            val k = keys[idx]
            val v = values[idx] as T
            // Clearing the slot and decrementing size before put lets put re-place the entry,
            // possibly earlier in the cluster, and count it once.
            occupied.clear(idx)
            values[idx] = null
            size--
            put(k, v)
            idx = (idx + 1) and mask
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun resize() {
        val oldKeys = keys
        val oldValues = values
        val oldOccupied = occupied
        // Doubles the length; size restarts at 0 since each put adds one back, and the raised
        // threshold keeps those puts from resizing again.
        val newCap = oldKeys.size shl 1
        keys = IntArray(newCap)
        values = arrayOfNulls(newCap)
        occupied = BitSet(newCap)
        mask = newCap - 1
        threshold = (newCap * 0.75).toInt()
        size = 0
        var i = oldOccupied.nextSetBit(0)
        while (i != -1) {
            put(oldKeys[i], oldValues[i] as T)
            i = oldOccupied.nextSetBit(i + 1)
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun clear() {
        // Tables over 16384 slots are replaced with 16384-slot arrays; smaller ones clear the bits
        // and null every value, so no stale objects stay referenced.
        if (keys.size > 16384) {
            keys = IntArray(16384)
            values = arrayOfNulls(16384)
            occupied = BitSet(16384)
            mask = 16384 - 1
            threshold = (16384 * 0.75).toInt()
        } else {
            occupied.clear()
            values.fill(null)
        }

        size = 0
    }

    fun reset() = clear()

    companion object {
        // Upper bound on the table length, scaled to the available heap.
        private val maxCapacity by lazy {
            val maxMemory = Runtime.getRuntime().maxMemory().coerceAtLeast(64L * 1024L * 1024L)
            val percent = if (maxMemory < 128L * 1024L * 1024L) 0.25 else 0.35
            // Takes at least 64 MiB of heap, then 25% below 128 MiB or 35% otherwise, divided by
            // 16 bytes per slot and clamped to 2^20 to 2^28. A 1 GiB heap gives 375809638 / 16 =
            // 23488102.
            val entryBytes = (Int.SIZE_BYTES + 8 + 4)
            val cap = ((maxMemory * percent) / entryBytes).toLong()
            cap.coerceAtLeast(1L shl 20).coerceAtMost(1L shl 28).toInt()
        }
    }

    /**
     * Visits entries in slot order, not insertion order, casting each value to T.
     */
    inline fun forEach(action: (Int, T) -> Unit) {
        var i = occupied.nextSetBit(0)
        while (i != -1) {
            action(keys[i], values[i] as T)
            i = occupied.nextSetBit(i + 1)
        }
    }
}
