/*
 * Stores a set of primitive ints in an open-addressing hash table with linear probing over a
 * power-of-two array. A BitSet marks which slots are occupied, so zero is an ordinary key, and
 * every index step wraps with mask. All probe loops stop at the first unused slot. For that
 * reason, removal re-inserts the rest of a run, and growth doubles the table once size reaches
 * three quarters of it.
 */
package app.collections

import java.util.BitSet
import kotlin.math.max

class IntHashSet(
    initialCapacity: Int = 1 shl 10,
) {
    @PublishedApi
    internal var keys = IntArray(tableSizeFor(initialCapacity))

    @PublishedApi
    internal var used = BitSet(keys.size)
    private var size = 0
    private var threshold = (keys.size * LOAD_FACTOR).toInt()
    private var mask = keys.size - 1

    fun add(key: Int): Boolean {
        if (size >= threshold) {
            // Growth stops at the memory-based cap. Once the table is that large and filled to
            // threshold, add throws IllegalStateException instead of doubling.
            if (keys.size >= safetyCapacity()) error("IntSet exceeded maximum safety capacity")
            rehash()
        }
        var idx = hash(key) and mask
        while (true) {
            if (!used[idx]) {
                keys[idx] = key
                used.set(idx)
                size++
                return true
            }
            // Finding an equal key before an empty slot means it is already present, so the set is
            // left unchanged.
            if (keys[idx] == key) return false
            idx = (idx + 1) and mask
        }
    }

    operator fun contains(key: Int): Boolean {
        var idx = hash(key) and mask
        while (true) {
            // An empty slot ends the probe run, so the key cannot lie further along.
            if (!used[idx]) return false
            if (keys[idx] == key) return true
            idx = (idx + 1) and mask
        }
    }

    fun remove(key: Int) {
        var idx = hash(key) and mask
        while (true) {
            if (!used[idx]) return
            if (keys[idx] == key) break
            idx = (idx + 1) and mask
        }
        removeAt(idx)
    }

    /**
     * Each moved key has size lowered before add raises it again, so the net change is minus one.
     * Size stays below threshold, so these adds never rehash.
     */
    private fun removeAt(startIdx: Int) {
        var idx = startIdx
        used.clear(idx)
        size--
        idx = (idx + 1) and mask
        // re-insert the rest of the probe run so later lookups still reach them
        while (used[idx]) {
            val key = keys[idx]
            used.clear(idx)
            size--
            add(key)
            idx = (idx + 1) and mask
        }
    }

    inline fun forEach(block: (Int) -> Unit) {
        // Walks the set bits of used, so keys come out in slot order, not insertion order.
        var idx = used.nextSetBit(0)
        while (idx != -1) {
            block(keys[idx])
            idx = used.nextSetBit(idx + 1)
        }
    }

    fun clear() {
        // Tables above 16384 slots are replaced by 16384-slot ones. Smaller tables keep their
        // array and only clear the bits, since stale keys behind clear bits are never read.
        if (keys.size > (1 shl 14)) {
            keys = IntArray(1 shl 14)
            used = BitSet(1 shl 14)
            mask = (1 shl 14) - 1
            threshold = ((1 shl 14) * LOAD_FACTOR).toInt()
        } else {
            used.clear()
        }
        size = 0
    }

    private fun rehash() {
        val oldKeys = keys
        val oldUsed = used
        val newCapacity = keys.size shl 1
        keys = IntArray(newCapacity)
        used = BitSet(newCapacity)
        mask = newCapacity - 1
        threshold = (newCapacity * LOAD_FACTOR).toInt()
        // Size is zeroed because each add below counts its key again. The doubled threshold is
        // already set, so these adds cannot start another rehash.
        size = 0
        var idx = oldUsed.nextSetBit(0)
        while (idx != -1) {
            add(oldKeys[idx])
            idx = oldUsed.nextSetBit(idx + 1)
        }
    }

    // bit mixing so that close keys spread over the table
    private fun hash(key: Int): Int {
        var h = (key xor (key ushr 16)) * 0x45d9f3b
        h = (h xor (h ushr 16)) * 0x45d9f3b
        h = h xor (h ushr 16)
        // Clearing the sign bit keeps the result non-negative before it is masked.
        return (h and 0x7fffffff)
    }

    private fun tableSizeFor(capacity: Int): Int {
        // Copies the highest set bit of capacity minus one into every lower bit, then adds one:
        // 1000 becomes 999, then 1023, then 1024. Inputs 0 and 1 give 0 and 1, so the floor of 16
        // is used.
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

        // Computed once, on the first growth check that needs it.
        private val maxCapacity =
            lazy {
                // The heap limit, floored at 64 MiB, sets the largest table. At 1 GiB with
                // fraction 0.35 and 8 bytes per slot, this gives about 46.9 million slots, clamped
                // to between 2^20 and 2^28.
                val maxMemory = Runtime.getRuntime().maxMemory().coerceAtLeast(64L shl 20)
                val memoryFraction =
                    if (maxMemory < (128 shl 20)) {
                        0.25
                    } else {
                        0.35
                    }
                // x * memoryFraction / 8 = capacity

                val bytesPerSlot = 8 // bytes budgeted per slot

                (maxMemory * memoryFraction / bytesPerSlot)
                    .toLong()
                    .coerceAtLeast(1L shl 20)
                    .coerceAtMost(1L shl 28)
                    .toInt()
            }

        fun safetyCapacity() = maxCapacity.value
    }
}
