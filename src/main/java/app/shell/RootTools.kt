package app.shell

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

/**
 * Manages a shared, long-lived shell with a coroutines-based API.
 *
 * Commands are executed sequentially using a Mutex to avoid race conditions
 * on the shell's streams.
 */
object RootTools {

    // The currently active shell instance.
    private val currentShell = AtomicReference<RootShell?>(null)

    // Ensures that only one command is executed on the shell at a time.
    private val commandMutex = Mutex()

    /**
     * Runs one command on the shared shell, retrying up to maxAttempts times with a growing pause
     * between failed attempts.
     */
    class ShellCommand(
        private val maxAttempts: Int,
        private val useTimeout: Boolean,
        private val timeoutMillis: Long,
        private val command: String,
        private val marker: String,
        private val successText: String?
    ) {
        suspend operator fun invoke(scope: CoroutineScope): CommandResult {
            var lastResult: CommandResult? = null
            var attemptCount = 0
            
            // Ensure we have a shell started outside the mutex
            ensureShellStarted()

            // With maxAttempts of zero or less no attempt runs and the loop ends at once.
            while (true) {
                if (attemptCount >= maxAttempts) {
                    break
                } else {
                    // Increment immediately so the attempt count is correct for the delay
                    attemptCount++
                }

                // Run the command while holding the shell lock
                // The retry delay below runs outside this lock, so other commands can use the
                // shell between attempts.
                val result: CommandResult = commandMutex.withLock {
                    // Every exception but the caller's cancellation, timeouts included, becomes a
                    // failed result here, so it is retried like any other failure.
                    try {
                        val shell = (currentShell.get() ?: throw IOException("Failed to initialize resources"))

                        // Clear any pending output before executing
                        while (shell.stdout.available() > 0) {
                            // Leftover output from an earlier command is dropped so it is not read
                            // as this command's result.
                            shell.stdout.skip(shell.stdout.available().toLong())
                        }

                        // Braces let 2>&1 cover the whole command. The exit status is saved before
                        // the marker echo overwrites it, the success text prints only for status
                        // 0, and the status comes last.
                        val commandToSend = if (!useTimeout) {
                            // Fire and forget
                            "{ echo -n \"test_start:\"; ${command.trim()}; } 2>&1\n"
                        } else {
                            // Use completion markers for timeout handling
                            "{ echo -n \"test_start:\"; ${command.trim()}; } 2>&1; ret=\$?; echo \"$marker\"; if [ \$ret -eq 0 ]; then echo \"${successText ?: "SUCCESS"}\"; fi; echo \$ret\n"
                        }

                        shell.stdin.writeBytes(commandToSend)
                        shell.stdin.flush()

                        // Fire-and-forget reports success once the write succeeds, without reading
                        // any output.
                        if (!useTimeout) {
                            // Return immediately for fire and forget
                            CommandResult(true, "")
                        } else {
                            // Wait for the completion markers within the timeout
                            val output = withTimeout(timeoutMillis.toDuration(DurationUnit.MILLISECONDS)) {
                                OutputReader(shell, marker, successText).invoke()
                            }
                            output ?: CommandResult(false, "", "Command timed out: $command", -1)
                        }
                    } catch (e: Exception) {
                        // If execution fails, return an error result
                        val message = when (e) {
                            is TimeoutCancellationException, is TimeoutException -> "Command timed out"
                            is CancellationException -> throw e
                            else -> e.message ?: "Unknown error"
                        }
                        // An exit code of -1 marks failures raised here rather than by the
                        // command.
                        CommandResult(false, "", message, -1)
                    }
                }
                
                // If successful, return immediately
                if (result.isSuccess) {
                    return result
                }
                
                // Backoff is linear: 500 ms after the first failure, 1000 ms after the second.
                lastResult = result
                
                // If we've exhausted all attempts, return the last result
                if (attemptCount >= maxAttempts) {
                    return result
                }
                
                // Wait before next retry with linear backoff
                delay((attemptCount * 500L).toDuration(DurationUnit.MILLISECONDS))
            }

            // If we get here, all attempts failed
            return lastResult
                ?: CommandResult(false, "", "All retry attempts failed", -1)
        }
    }

    /** How far root reaches on this device. */
    enum class RootState { NOT_ROOTED, ROOTED_DENIED, ROOTED_GRANTED }

    /** The `su` command; the `root.su` system property points it elsewhere (tests, the host). */
    internal val suCommand: String get() = System.getProperty("root.su") ?: "su"

    /**
     * Starts the shared shell through `su` unless one is running. Throws when `su` can't be
     * started, which means the device is not rooted.
     */
    suspend fun ensureShellStarted() = withContext(Dispatchers.IO) {
        currentShell.get()?.takeIf { it.isAlive }?.let { return@withContext }
        currentShell.set(RootShell(ProcessBuilder(suCommand).redirectErrorStream(true).start()))
    }

    /** NOT_ROOTED without `su`; with it, ROOTED_GRANTED only when the shell runs as uid 0. */
    suspend fun checkRoot(): RootState = withContext(Dispatchers.IO) {
        try {
            ensureShellStarted()
        } catch (e: Exception) {
            return@withContext RootState.NOT_ROOTED
        }
        val result = ShellCommand(1, true, 10_000L, "id", "ROOT_CHECK_DONE", null)(this)
        if (result.isSuccess && result.output.contains("uid=0")) RootState.ROOTED_GRANTED else RootState.ROOTED_DENIED
    }
}
