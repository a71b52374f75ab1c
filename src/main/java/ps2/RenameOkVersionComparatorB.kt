/*
 * Compares only the integer before the first dot, so "2.9" and "2.1" compare equal.
 */
package ps2

internal class RenameOkVersionComparatorB : Comparator<String> {
    override fun compare(o1: String, o2: String): Int = compareValues(
        o1.substringBefore(".").toInt(),
        o2.substringBefore(".").toInt()
    )
}
