package app.shell

import shell.RootBlockDevice
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import kotlinx.coroutines.delay

/** Any of these words in a line read from the shell are treated
 * as a `dd` failure rather than a normal progress line. */
private val readFailureWords = listOf(
    "error",
    "failed",
    "no such file",
    "permission denied",
    "read-only file system",
    "operation not permitted",
    "device or resource busy",
    "no space left on device",
    "input/output error",
    "bad address",
    "invalid argument",
)

/**
 * Reads lines from the shell's output until the `END_OF_BINARY` marker line
 * is seen, or a read failure word is detected.
 */
internal suspend fun readMarkerLoop(session: RootBlockDevice.ShellSession, timeoutMillis: Long) {
    val reader = BufferedReader(InputStreamReader(session.input, Charsets.UTF_8), 8192)
    var lastMarkerReadTime = System.currentTimeMillis()
    while (true) {
        // Give up when no line has arrived within the stall timeout
        if (System.currentTimeMillis() - lastMarkerReadTime > timeoutMillis) {
            throw IOException("Marker read stall timeout")
        }
        // Polling ready() avoids blocking in readLine, so the stall check can still fire.
        if (!reader.ready()) {
            delay(50)
            continue
        }
        val line = reader.readLine() ?: throw IOException("End of stream while reading marker")
        // Failure words are checked before the marker, case-insensitively and as substrings, so
        // any line containing "error" fails even if it also holds the marker.
        if (readFailureWords.any { line.contains(it, ignoreCase = true) }) {
            throw IOException("dd failed: $line")
        }
        if (line.contains("END_OF_BINARY", ignoreCase = true)) {
            break
        }
        // The stall timer is per line; the total time is bounded by the caller's withTimeout.
        lastMarkerReadTime = System.currentTimeMillis()
    }
}
