package app.collections

/**
 * Old values stay in the backing array after pop and reset; only size moves.
 */
class LongStack(capacity: Int = 1024) {

    @PublishedApi
    internal var data = LongArray(capacity)

    @PublishedApi
    internal var size = 0

    fun isEmpty(): Boolean = size == 0
    fun isNotEmpty(): Boolean = size != 0

    fun peekLast(): Long =
        if (size == 0) throw NoSuchElementException() else data[size - 1]

    fun pop(): Long =
        if (size == 0) throw NoSuchElementException() else data[--size]

    fun push(value: Long) {
        if (size == data.size) {
            // Doubles capacity, so n pushes copy O(n) elements in total.
            data = data.copyOf(data.size * 2)
        }
        data[size++] = value
    }

    fun reset() {
        // Replace a backing array that has grown past the threshold with a
        // fresh one of the default size.
        val shrinkThreshold = 16 * 1024
        // Shrinks only past 16 Ki longs; smaller arrays are kept for reuse.
        if (data.size > shrinkThreshold) {
            data = LongArray(1024)
        }
        size = 0
    }

    fun clear() {
        reset()
    }

    val count: Int get() = size
}
