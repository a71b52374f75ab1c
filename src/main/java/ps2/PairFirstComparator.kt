package ps2

/**
 * Comparator for sorting string-token pairs by their first element.
 *
 * Sorts `(String, T)` pairs based on the first string element using natural
 * ordering.
 *
 * Example: Sorts [("GameB", data1), ("GameA", data2)] → [("GameA", data2), ("GameB", data1)]
 *
 * @param T Type of the second element in the pair
 */
class PairFirstComparator<T> : Comparator<Pair<String, T>>
{
    /**
     * Ordering is case-sensitive String order, so "Zelda" sorts before "abc".
     */
    override fun compare(
        a: Pair<String, T>,
        b: Pair<String, T>
    ): Int = compareValues(a.first, b.first)
}
