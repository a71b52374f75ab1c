/*
 * Orders strings numerically by the integer before the first dot, so "10.1" follows "9.5".
 */
package ps2

internal class RenameOkVersionComparator : Comparator<String> {
    override fun compare(o1: String, o2: String): Int {
        return compareValues(o1.substringBefore(".").toInt(), o2.substringBefore(".").toInt())
    }
}
