/*
 * Returns the candidate block-device paths for the internal SD card as a [Result], never by
 * throwing. A single shell loop prints one path per line and ends with a marker the root shell
 * helper waits for. The `sdcard.block` system property replaces the sysfs scan with a check that
 * each listed path exists. Only lines that start with "/" are kept.
 */
package shell

import app.shell.RootTools
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Finds the internal SD card's block devices through the root shell: each `/sys/block/mmcblk*`
 * whose device type is SD. The `sdcard.block` property (paths or a glob) names the candidates
 * instead: it points the card at image files on a host without one.
 */
class SdcardDetector {
    /**
     * Success holds the paths found, which may be none; Failure holds the shell's error text or
     * the exception message.
     */
    sealed class Result {
        data class Success(val value: List<String>) : Result()
        data class Failure(val error: String) : Result()
    }

    /**
     * Read on every access, so a property set at runtime applies to the next detect. Both loops
     * end with `true`, because a for loop otherwise returns the status of its last failed `[ ]`
     * test and would mark an empty result as a failure.
     */
    private val probe: String
        get() = System.getProperty("sdcard.block")?.let { "for b in $it; do [ -e \"\$b\" ] && echo \"\$b\"; done; true" }
            ?: "for d in /sys/block/mmcblk*; do [ \"\$(cat \$d/device/type 2>/dev/null)\" = SD ] && echo /dev/block/\${d##*/}; done; true"

    suspend fun detect(): Result = withContext(Dispatchers.IO) {
        try {
            // Up to 3 attempts with a 10 s timeout each, ending when the marker line appears.
            val result = RootTools.ShellCommand(3, true, 10_000L, probe, "SDCARD_PROBE_DONE", null)(this)
            if (result.isSuccess) {
                // Lines are trimmed and anything not starting with "/" is dropped, so a machine
                // with no card gives Success with an empty list.
                Result.Success(result.output.lines().map { it.trim() }.filter { it.startsWith("/") })
            } else {
                Result.Failure(result.error ?: result.output)
            }
        } catch (e: Exception) {
            Result.Failure(e.message ?: e.toString())
        }
    }
}
