/*
 * Holds a growable stack of ints in an array, where size is both the count and the next free
 * index. Push doubles the array when it is full.
 */
package app.collections

import java.util.NoSuchElementException

class IntStack(capacity: Int = 1 shl 10) {
    @PublishedApi
    internal var data = IntArray(capacity)

    @PublishedApi
    internal var size = 0

    fun push(element: Int) {
        if (size == data.size) data = data.copyOf(data.size * 2)
        data[size++] = element
    }

    fun pop(): Int {
        if (size == 0) throw NoSuchElementException()
        return data[--size]
    }

    fun peekLast(): Int {
        if (size == 0) throw NoSuchElementException()
        return data[size - 1]
    }

    fun clear() {
        // Arrays above 16384 slots are swapped for a 1024-slot one, while smaller ones are reused.
        if (data.size > (1 shl 14)) data = IntArray(1 shl 10)
        size = 0
    }

    fun isEmpty() = size == 0

    fun isNotEmpty() = size > 0

    fun count() = size

    fun reset() = clear()
}
