package app.shell

import shell.RootBlockDevice
import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

/**
 * Reads exactly [size] bytes from the shell's output into a byte array,
 * then waits for the end marker line that follows the data.
 */
internal suspend fun readBlockBuffer(
    session: RootBlockDevice.ShellSession,
    size: Int,
    stallTimeoutMillis: Long,
    markerTimeoutMillis: Long,
): ByteArray {
    val buffer = ByteArray(size)
    var bytesReadTotal = 0

    var lastByteTime = System.currentTimeMillis()
    while (bytesReadTotal < size) {
        // The stall clock restarts on every byte, so a long transfer passes as long as data keeps
        // arriving.
        if (System.currentTimeMillis() - lastByteTime > stallTimeoutMillis) {
            throw IOException("Read stall timeout")
        }
        // Polling available() keeps read from blocking, so the stall check keeps running.
        if (session.input.available() == 0) {
            delay(50)
            continue
        }
        // A read may return fewer bytes than requested; the offset advances by n.
        val n = session.input.read(buffer, bytesReadTotal, size - bytesReadTotal)
        if (n == -1) throw IOException("Premature end of stream")
        bytesReadTotal += n
        lastByteTime = System.currentTimeMillis()
    }

    // After the data, read lines until the end marker; fails on a reported dd error.
    withTimeout(markerTimeoutMillis) {
        readMarkerLoop(session, stallTimeoutMillis)
    }

    return buffer
}
