/*
 * Acts as a sparse long array over keys 0 to 2^32 - 1. It is split into 4096 pages of 2^20
 * entries, each allocated on first write and prefilled with defaultValue. Negative or too-large
 * keys read as defaultValue and are ignored on put.
 */
package app.collections

class PagedLongArray(
    private val defaultValue: Long = -1L
) {

    private val pageShift = 20
    private val pageMask = (1 shl pageShift) - 1

    private val pages = arrayOfNulls<LongArray>(4096) // up to 2^32 entries

    fun clearPages() {
        for (i in pages.indices) {
            pages[i] = null
        }
    }

    fun get(key: Long): Long {
        if (key < 0) return defaultValue

        // Key 3,000,000 lands on page 2 at index 902,848.
        val pageIndex = (key shr pageShift).toInt()
        if (pageIndex >= pages.size) return defaultValue

        val page = pages[pageIndex] ?: return defaultValue
        return page[(key and pageMask.toLong()).toInt()]
    }

    fun put(key: Long, value: Long) {
        if (key < 0) return

        val pageIndex = (key shr pageShift).toInt()
        if (pageIndex >= pages.size) return

        val page = pages[pageIndex] ?: LongArray(1 shl pageShift) {
            defaultValue
        }.also {
            pages[pageIndex] = it
        }

        page[(key and pageMask.toLong()).toInt()] = value
    }

    fun remove(key: Long) {
        // Writes defaultValue into the slot, but the page stays allocated.
        put(key, defaultValue)
    }

    fun reset() {
        clearPages()
    }
}
