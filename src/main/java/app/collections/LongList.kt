/*
 * Keeps a growable list of longs in an array that doubles when full. Indices 0 to size minus one
 * are valid, and slots beyond size are spare capacity.
 */
package app.collections

import java.util.IndexOutOfBoundsException

class LongList(capacity: Int = 1 shl 10) {
    @PublishedApi
    internal var data = LongArray(capacity)

    @PublishedApi
    internal var size = 0

    fun add(element: Long) {
        if (size == data.size) data = data.copyOf(data.size * 2)
        data[size++] = element
    }

    operator fun get(index: Int): Long {
        // The check is against size, not the array length, so spare capacity is never read or
        // written.
        if (index !in 0 until size) throw IndexOutOfBoundsException()
        return data[index]
    }

    operator fun set(
        index: Int,
        value: Long,
    ) {
        if (index !in 0 until size) throw IndexOutOfBoundsException()
        data[index] = value
    }

    inline fun forEach(block: (Long) -> Unit) {
        repeat(size) {
            block(data[it])
        }
    }

    inline fun filterTo(
        destination: LongList,
        predicate: (Long) -> Boolean,
    ) {
        repeat(size) {
            // Matching elements are appended to destination after whatever it already holds.
            if (predicate(data[it])) destination.add(data[it])
        }
    }

    operator fun contains(element: Long): Boolean {
        repeat(size) {
            if (data[it] == element) return true
        }
        return false
    }

    fun clear() {
        // Arrays above 16384 slots are replaced by a 1024-slot one, while smaller ones keep their
        // memory.
        if (data.size > (1 shl 14)) data = LongArray(1 shl 10)
        size = 0
    }

    fun isEmpty() = size == 0

    fun isNotEmpty() = size > 0

    fun count() = size

    fun reset() = clear()

    /**
     * Returns a new array of exactly size elements, leaving out spare capacity.
     */
    fun toArray() = data.copyOf(size)
}
