/*
 * Wraps a root shell process and parses each command's output, which ends in a marker line, an
 * optional success line and the exit code; OutputReader collects all three by reading stdout line
 * by line.
 */
package app.shell

import java.io.DataOutputStream
import kotlinx.coroutines.delay
import java.io.InputStream

/** The shared root shell: a `su` process whose stdin takes commands and whose stdout answers. */
class RootShell(val process: Process) {
    val stdin = DataOutputStream(process.outputStream)
    val stdout: InputStream = process.inputStream

    val isAlive: Boolean get() = process.isAlive
}

/** What one shell command gave: success, its output (stdout and stderr), an error text, the exit code. */
data class CommandResult(
    val isSuccess: Boolean,
    val output: String,
    val error: String? = null,
    val exitCode: Int = 0
)

/**
 * Reads a command's output up to [marker]; the line after it is [successText] when the command
 * succeeded, then comes the exit code. The "test_start:" prefix the command echoes is dropped.
 */
class OutputReader(
    private val shell: RootShell,
    private val marker: String,
    private val successText: String?
) {
    /**
     * Returns null whenever the stream ends before the exit code. Example with marker MARK:
     * "test_start:hi", "doneMARK", "SUCCESS", "0" gives success with output "hi\ndone"; "doneMARK"
     * then "1" gives failure, exit code 1, and "done" as both output and error.
     */
    suspend fun invoke(): CommandResult? {
        val output = StringBuilder()
        var line = readLine() ?: return null
        while (!line.contains(marker)) {
            output.appendLine(line)
            line = readLine() ?: return null
        }
        output.append(line.substringBefore(marker))
        var status = readLine() ?: return null
        // A status line other than the success text is parsed as the exit code directly.
        val succeeded = status.trim() == (successText ?: "SUCCESS")
        if (succeeded) status = readLine() ?: return null
        // An exit code that is not a number becomes -1.
        val exitCode = status.trim().toIntOrNull() ?: -1
        val text = output.toString().removePrefix("test_start:").trim()
        return CommandResult(succeeded && exitCode == 0, text, if (exitCode == 0) null else text, exitCode)
    }

    // Polls, so the caller's timeout can stop a shell that never answers.
    private suspend fun readLine(): String? {
        val bytes = java.io.ByteArrayOutputStream()
        while (true) {
            // Sleeps 10 ms while nothing is buffered and the process lives; once it dies, read()
            // runs and may report end of stream.
            while (shell.stdout.available() == 0 && shell.isAlive) delay(10)
            val b = shell.stdout.read()
            if (b < 0) return if (bytes.size() == 0) null else bytes.toString(Charsets.UTF_8.name())
            if (b == '\n'.code) return bytes.toString(Charsets.UTF_8.name())
            bytes.write(b)
        }
    }
}
