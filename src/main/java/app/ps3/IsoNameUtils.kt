/*
 * Recognises ISO file names by extension and checks or converts version strings with a one-digit
 * major and a two-digit minor part into comparable integers.
 */
package app.ps3

object IsoNameUtils {
    private val VERSION_REGEX = Regex("^[0-9]\\.[0-9]{2}$")

    fun isIsoName(name: String): Boolean {
        val lower = name.lowercase()
        return lower.endsWith(".iso") || lower.endsWith(".iso.0")
    }

    fun isVersionValid(version: String): Boolean {
        return VERSION_REGEX.matches(version)
    }

    fun parseVersion(version: String): Int? {
        // Parse "major.minor" into a comparable integer: major*10000 + minor*100
        val major = version.substringBefore('.').toIntOrNull() ?: return null
        val minor = version.substringAfter('.').toIntOrNull() ?: return null
        if (major < 0 || major >= 10 || minor < 0 || minor >= 100) return null
        // For example "1.05" gives 10000 + 500 = 10500, while a major of 10 or a minor of 100
        // returns null.
        return major * 10000 + minor * 100
    }
}
