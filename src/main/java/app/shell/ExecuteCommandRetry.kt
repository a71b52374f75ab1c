package app.shell

import shell.RootBlockDevice
import java.io.BufferedReader
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Retry harness for a shell command: runs up to [maxAttempts] attempts via
 * [runExecuteCommandAttempt] while holding the device lock, backing off
 * linearly between attempts and returning the first successful
 * [CommandResult], or the last failure once attempts are exhausted.
 */
internal suspend fun RootBlockDevice.executeCommandRetry(
    maxAttempts: Int,
    withMarker: Boolean,
    timeoutMillis: Long,
    command: String,
    marker: String,
    successMarker: String?,
): CommandResult {
    var lastError: CommandResult? = null
    repeat(maxAttempts) { attemptIdx ->
        val attemptNum = attemptIdx + 1
        // The lock is held for one attempt only and released before the back-off delay, so other
        // callers can use the device between retries.
        val result = deviceLock.withLock {
            runExecuteCommandAttempt(withMarker, timeoutMillis, command, marker, successMarker)
        }
        if (result.isSuccess) return result
        lastError = result
        // Linear back-off with no wait after the final attempt: with maxAttempts = 3 the waits are
        // 500 ms, then 1000 ms.
        if (attemptNum < maxAttempts) {
            // Wait between retries
            delay(500L * attemptNum)
        }
    }
    // This fallback is reached only when maxAttempts <= 0, because every failed attempt sets
    // lastError.
    return lastError ?: CommandResult(
        false, "", "All retry attempts failed", -1
    )
}

/**
 * One attempt of running [command] in the shell: drains any leftover stream
 * data, writes the command (wrapped with the marker protocol when [withMarker]
 * is set) and, with markers, waits for the result within [timeoutMillis].
 */
private suspend fun RootBlockDevice.runExecuteCommandAttempt(
    withMarker: Boolean,
    timeoutMillis: Long,
    command: String,
    marker: String,
    successMarker: String?,
): CommandResult {
    try {
        val session = shellSession ?: throw IOException("Device not initialized")

        // Discard any output still pending in the stream
        while (session.input.available() > 0) {
            // Keep looping until available() reports 0, since skip may skip fewer bytes than
            // asked.
            session.input.skip(session.input.available().toLong())
        }
        val trimmedCommand = command.trim()

        // Build wrapper:
        // 1. Run command, combine stderr (2>&1)
        // 2. Capture exit code in `$ret`
        // 3. Echo the end-marker (so the parser can stop reading)
        // 4. If success, also echo the success-marker
        // 5. Echo the exit code on a separate line
        val wrapper = buildString {
            append(trimmedCommand)
            append(" 2>&1")
            if (withMarker) {
                // The escaped dollar passes $? to the shell literally, and ret captures it at once
                // so the echo commands cannot overwrite it.
                append("; ret=\$?; ")
                append("echo \"$marker\"; ")
                append("if [ \$ret -eq 0 ]; then echo \"${successMarker ?: "COMMAND_SUCCESS"}\"; fi; ")
                append("echo \$ret")
            }
        }

        session.output.writeBytes("$wrapper\n")
        session.output.flush()
        return if (withMarker) {
            // A null from the timeout becomes a failed result with exit code -1.
            withTimeoutOrNull(timeoutMillis) {
                val reader = session.input.bufferedReader()
                val outputBuilder = StringBuilder()
                var sawSuccess = false
                var exitCode = -1
                while (true) {
                    val line =
                        reader.pollLine(session.process) ?: break
                    if (line.contains(marker)) {
                        // After the end-marker: optional success-marker, then the exit code
                        var statusLine = reader.pollLine(session.process)
                        // The success line is optional; when it is absent, the line just read is
                        // parsed as the exit code.
                        if (statusLine?.trim() == (successMarker ?: "COMMAND_SUCCESS")) {
                            sawSuccess = true
                            statusLine = reader.pollLine(session.process)
                        }
                        // A missing or non-numeric exit line gives -1, which makes the result
                        // unsuccessful.
                        exitCode = statusLine?.trim()?.toIntOrNull() ?: -1
                        break
                    }
                    outputBuilder.appendLine(line)
                }
                CommandResult(
                    sawSuccess && exitCode == 0,
                    outputBuilder.toString(),
                    null,
                    exitCode,
                )
            } ?: CommandResult(false, "", "Command timed out: $command", -1)
        } else {
            // Without markers, success means only that the write was flushed; no output is read.
            CommandResult(true, "")
        }
    } catch (e: Exception) {
        val errorMsg = when {
            // TimeoutCancellationException is a CancellationException, so it must be tested before
            // the general cancellation case.
            e is TimeoutCancellationException
                    || e is TimeoutException -> "Command timed out"
            // The caller's cancellation goes on to the caller.
            e is CancellationException -> throw e
            else -> e.message ?: "Unknown error"
        }
        return CommandResult(false, "", errorMsg, -1)
    }
}

/**
 * Reads one line, or null at the end of the output; polls while nothing has come, so that the
 * caller's timeout can stop a shell that never answers or never ends its line.
 */
private suspend fun BufferedReader.pollLine(process: Process): String? {
    val line = StringBuilder()
    while (true) {
        while (!ready() && process.isAlive) delay(10)
        val c = read()
        if (c < 0) return if (line.isEmpty()) null else line.toString()
        if (c == '\n'.code) return line.toString()
        line.append(c.toChar())
    }
}
