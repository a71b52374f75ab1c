/*
 * Holds a CD position as minutes, seconds and frames and converts it to and from a total frame
 * count, BCD bytes and an MM:SS:FF string. Frame arithmetic goes through fromFrames, which clamps
 * negatives to zero and carries overflow, so its results keep seconds below 60 and frames below
 * 75.
 */
package app.track

import java.util.Locale
import kotlin.math.max

// Minutes, seconds and frames (75 frames per second) of a CD position
data class MsfTime(val minutes: Int, val seconds: Int, val frames: Int) {

    // Each field as one BCD byte
    fun toBcd(): ByteArray = byteArrayOf(
        (minutes % 10 or ((minutes / 10) shl 4)).toByte(),
        (seconds % 10 or ((seconds / 10) shl 4)).toByte(),
        (frames % 10 or ((frames / 10) shl 4)).toByte()
    )

    // Total number of frames
    fun toFrames(): Int = (minutes * 60 + seconds) * 75 + frames

    override fun toString(): String = "%02d:%02d:%02d".format(Locale.US, minutes, seconds, frames)

    companion object {

        // Example: 4510 frames gives 4510 % 75 = 10 frames and 60 whole seconds, which carry to 1
        // minute, 0 seconds, so 01:00:10.
        fun fromFrames(totalFrames: Int): MsfTime {
            val nonNegativeFrames = max(0, totalFrames)
            val frames = nonNegativeFrames % 75
            val totalSeconds = nonNegativeFrames / 75
            val seconds = totalSeconds % 60
            val minutes = totalSeconds / 60
            return MsfTime(minutes, seconds, frames)
        }

        fun parse(msfStr: String?): MsfTime {
            require(!msfStr.isNullOrBlank()) { "MSF string cannot be null or empty" }

            val parts = msfStr.split(':')
            require(parts.size == 3) { "Invalid MSF format (expected MM:SS:FF): $msfStr" }

            return try {
                // Out-of-range numbers are clamped rather than rejected, so 00:75:80 parses as
                // 00:59:74; only non-numeric fields throw.
                MsfTime(
                    minutes = parts[0].toInt().coerceIn(0, 99),
                    seconds = parts[1].toInt().coerceIn(0, 59),
                    frames = parts[2].toInt().coerceIn(0, 74),
                )
            } catch (e: NumberFormatException) {
                throw IllegalArgumentException("Invalid non-numeric MSF value: $msfStr", e)
            }
        }
    }

    /**
     * Each unit moves one frame, e.g. 00:02:10 + 2 gives 00:02:12; results clamp at 00:00:00.
     */
    operator fun plus(offsetInFrames: Int): MsfTime = fromFrames(max(0, toFrames() + offsetInFrames))
}
