/*
 * Keeps Int values in a growable IntArray of which only the first size slots are live. add doubles
 * the buffer when it is full, and removal, sorting and the inline helpers all work inside that
 * live prefix.
 */
package app.collections

class IntList(initialCapacity: Int = 1024) {
    @PublishedApi
    internal var elements = IntArray(initialCapacity)

    @PublishedApi
    internal var size = 0

    val length: Int get() = size

    fun isEmpty(): Boolean = size == 0

    fun isNotEmpty(): Boolean = size != 0

    fun add(value: Int) {
        // Doubling an initial capacity of 0 would stay at 0, so the new length is at least 1.
        if (size == elements.size) elements = elements.copyOf(maxOf(elements.size * 2, 1))
        elements[size++] = value
    }

    fun get(index: Int): Int {
        // Checks against size rather than the buffer length, so the spare slots past the live
        // prefix cannot be read.
        if (index < 0 || index >= size) throw IndexOutOfBoundsException()
        return elements[index]
    }

    fun set(index: Int, value: Int) {
        if (index < 0 || index >= size) throw IndexOutOfBoundsException()
        elements[index] = value
    }

    fun contains(value: Int): Boolean {
        for (i in 0 until size) if (elements[i] == value) return true
        return false
    }

    fun remove(value: Int): Boolean {
        for (i in 0 until size) {
            if (elements[i] == value) {
                // Shifts the tail left over the first match only: removing 7 from [4, 7, 9, 7]
                // gives [4, 9, 7].
                elements.copyInto(elements, i, i + 1, size)
                size--
                return true
            }
        }
        return false
    }

    fun clear() {
        // Buffers above 16384 slots are swapped for a 1024-slot array to free memory; smaller ones
        // are reused.
        if (elements.size > 16384) {
            elements = IntArray(1024)
        }
        size = 0
    }

    fun reset() = clear()

    inline fun forEach(action: (Int) -> Unit) {
        for (i in 0 until size) action(elements[i])
    }

    inline fun filterTo(destination: IntList, predicate: (Int) -> Boolean) {
        for (i in 0 until size) {
            if (predicate(elements[i])) destination.add(elements[i])
        }
    }

    /**
     * Adds up in Long, so large totals do not wrap as an Int sum would.
     */
    inline fun sumBy(selector: (Int) -> Long): Long {
        var sum = 0L
        for (i in 0 until size) sum += selector(elements[i])
        return sum
    }

    fun sort(comparator: IntComparator) {
        if (size > 1) quickSort(0, size - 1, comparator)
    }

    /**
     * Sorts in place with the middle element as pivot. i and j move inward and swap out-of-place
     * pairs until they cross, then the range up to j and the range from i are sorted recursively.
     * Equal elements may change order.
     */
    private fun quickSort(lo: Int, hi: Int, comparator: IntComparator) {
        if (lo >= hi) return
        val pivot = elements[(lo + hi) / 2]
        var i = lo
        var j = hi
        while (i <= j) {
            while (comparator.compare(elements[i], pivot) < 0) i++
            while (comparator.compare(elements[j], pivot) > 0) j--
            if (i <= j) {
                val tmp = elements[i]
                elements[i] = elements[j]
                elements[j] = tmp
                i++
                j--
            }
        }
        if (lo < j) quickSort(lo, j, comparator)
        if (i < hi) quickSort(i, hi, comparator)
    }

    /**
     * Copies only the live prefix, so the result's size equals length.
     */
    fun toArray(): IntArray = elements.copyOf(size)
}
