/*
 * Keeps a first-in, first-out queue of ints in a circular array whose length is a power of two, so
 * head and tail wrap with mask. addLast writes at tail and removeFirst reads at head. When the
 * array is full, it doubles and the elements are copied to the front in queue order.
 */
package app.collections

import java.util.NoSuchElementException
import kotlin.math.max

class IntQueue(
    initialCapacity: Int = 1 shl 10,
) {
    private var elements = IntArray(tableSizeFor(initialCapacity))
    private var mask = elements.size - 1

    private var head = 0
    private var tail = 0
    private var size = 0

    fun addLast(newElement: Int) {
        // A full buffer has head equal to tail, so it must grow before writing.
        if (size == elements.size) resize(elements.size shl 1)
        elements[tail] = newElement
        tail = (tail + 1) and mask
        size++
    }

    fun removeFirst(): Int {
        if (size == 0) throw NoSuchElementException()
        val element = elements[head]
        head = (head + 1) and mask
        size--
        return element
    }

    fun clear() {
        if (elements.size > (1 shl 14)) {
            elements = IntArray(1 shl 10)
            mask = (1 shl 10) - 1
        }
        head = 0
        tail = 0
        size = 0
    }

    private fun resize(newCapacity: Int) {
        val newElements = IntArray(newCapacity)
        repeat(size) {
            // Unwraps the ring in queue order: with 16 slots, head 14 and size 16, old slots 14,
            // 15 and then 0 to 13 become new slots 0 to 15.
            newElements[it] = elements[(head + it) and mask]
        }
        elements = newElements
        head = 0
        tail = size
        mask = newCapacity - 1
    }

    private fun tableSizeFor(capacity: Int): Int {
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
}
