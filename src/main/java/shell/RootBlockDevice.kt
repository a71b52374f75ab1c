/*
 * Serves sector reads and writes for a device node through one long-lived `su` process that every
 * command shares. [open] must run first: it starts that process, reads the size, and marks the
 * device ready, so [isClosed] turns false. A read holds [deviceLock] while it drains stale output,
 * sends one `dd`, waits briefly and hands the stream to readBlockBuffer. A write widens the range
 * to whole sectors, reading them back first when the range is unaligned, then sends them through
 * executeCommandRetry. [close] clears the ready flag and destroys the process, after which reads
 * fail with -1.
 */
package shell

import app.shell.RootTools
import app.shell.executeCommandRetry
import app.shell.markReady
import app.shell.readBlockBuffer
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import storage.BlockDevice

/**
 * The block device at [path] (the internal SD card) read and written through a root shell of its
 * own with `dd`: a read streams whole sectors to the shell's output, followed by END_OF_BINARY; a
 * write sends the sectors base64-encoded into `dd` and waits for the command's markers.
 */
class RootBlockDevice(val path: String) : BlockDevice {
    /** One `su` shell: commands go to [output], their output comes back from [input]. */
    class ShellSession(val process: Process) {
        val input: InputStream = process.inputStream
        val output = DataOutputStream(process.outputStream)
    }

    /**
     * Held by read for its whole exchange with the shared shell, so the drain, the command and the
     * parse of one read are never interleaved with another read's bytes.
     */
    internal val deviceLock = Mutex()
    /**
     * Volatile because native file-system threads call read while open and close set or clear the
     * session from coroutines; null before open and after close.
     */
    @Volatile internal var shellSession: ShellSession? = null
    /**
     * [isClosed] is the negation of this flag; close sets it to false.
     */
    internal val ready = MutableStateFlow(false)
    /**
     * Each single quote is closed, escaped and reopened, so `a'b` becomes `'a'\''b'` and the path
     * reaches the shell as one literal word.
     */
    private val quotedPath = "'" + path.replace("'", "'\\''") + "'"

    /**
     * Stays 0 until open has parsed the shell's answer.
     */
    @Volatile override var size = 0L
        private set
    override val blockSize = 512
    override val isClosed: Boolean get() = !ready.value

    /** Starts the root shell and reads the device's size; throws when either fails. */
    suspend fun open() = withContext(Dispatchers.IO) {
        // Standard error is merged into the same stream, so error text arrives where the output
        // markers are read instead of filling a separate pipe.
        shellSession = ShellSession(ProcessBuilder(RootTools.suCommand).redirectErrorStream(true).start())
        // When blockdev fails, `stat -L` gives the size of what the path points at, which also
        // covers a plain image file; the command is tried up to 3 times.
        val result = executeCommandRetry(
            3, true, COMMAND_TIMEOUT,
            "blockdev --getsize64 $quotedPath 2>/dev/null || stat -L -c %s $quotedPath", "END_OF_SIZE", null
        )
        // Only the last output line is parsed, so earlier shell noise is ignored; a non-numeric
        // line or a failed result throws with the shell's error, or its output when there is none.
        size = result.output.trim().lines().last().toLongOrNull()?.takeIf { result.isSuccess }
            ?: throw IOException(result.error ?: "Cannot read the size of $path: ${result.output.trim()}")
        markReady()
    }

    override fun read(offset: Long, data: ByteArray, offsetInBuffer: Int, size: Int): Int {
        // Widened to whole sectors: offset 1000, size 100 gives first = 1 and count = (1100 + 511)
        // / 512 − 1 = 2, covering bytes 512 to 1535.
        val first = offset / blockSize
        val count = (offset + size + blockSize - 1) / blockSize - first
        return try {
            val sectors = runBlocking {
                deviceLock.withLock {
                    val session = shellSession ?: throw IOException("Device not initialized")
                    // Throws away whatever an earlier command left unread, for example after a
                    // timed-out read, so the parsed bytes start with this command's answer.
                    while (session.input.available() > 0) session.input.skip(session.input.available().toLong())
                    // `2>&1` sends dd's error text into the stream, and the echoed marker ends the
                    // answer even when dd fails.
                    session.output.writeBytes("dd if=$quotedPath bs=$blockSize skip=$first count=$count status=none 2>&1; echo END_OF_BINARY\n")
                    session.output.flush()
                    // dd answers within milliseconds: wait for the whole answer (as far as the pipe
                    // holds it) so that the 50 ms polls of readBlockBuffer find it there.
                    val expected = minOf(count * blockSize + 14, PIPE_SIZE)
                    val since = System.currentTimeMillis()
                    // Polls every millisecond, for at most ANSWER_WAIT; after that readBlockBuffer
                    // reads whatever comes, using its own timeouts.
                    while (session.input.available() < expected && System.currentTimeMillis() - since < ANSWER_WAIT) delay(1)
                    readBlockBuffer(session, (count * blockSize).toInt(), STALL_TIMEOUT, COMMAND_TIMEOUT)
                }
            }
            // Offset of the first wanted byte inside the first sector: 1000 − 512 = 488.
            val start = (offset - first * blockSize).toInt()
            sectors.copyInto(data, offsetInBuffer, start, start + size)
            size
        } catch (e: Exception) {
            -1
        }
    }

    /** Writes whole sectors; a write that covers part of a sector first reads the sector. */
    override fun write(offset: Long, data: ByteArray, offsetInBuffer: Int, size: Int, random: Boolean): Int {
        val first = offset / blockSize
        // Whole-sector buffer: offset 1000, size 100 gives 2 sectors, 1024 bytes.
        val sectors = ByteArray((((offset + size + blockSize - 1) / blockSize - first) * blockSize).toInt())
        val start = (offset - first * blockSize).toInt()
        // The existing sectors are read back only when the data does not cover them fully. Offset
        // 512 with size 1024 starts at 0 and is a multiple of 512, so the buffer is overwritten
        // entirely and no read happens.
        if ((start != 0 || size % blockSize != 0) && read(first * blockSize, sectors, 0, sectors.size) != sectors.size) {
            return -1
        }
        data.copyInto(sectors, start, offsetInBuffer, offsetInBuffer + size)
        // Base64 carries arbitrary bytes through the shell's command line as text; `base64 -d`
        // restores them before dd.
        val encoded = Base64.getEncoder().encodeToString(sectors)
        val result = runBlocking {
            executeCommandRetry(
                3, true, COMMAND_TIMEOUT,
                "echo $encoded | base64 -d | dd of=$quotedPath bs=$blockSize seek=$first conv=notrunc", "END_OF_WRITE", null
            )
        }
        // Reports the caller's byte count, not the sector-rounded size that was sent.
        return if (result.isSuccess) size else -1
    }

    override fun close() {
        // The flag drops before the process goes, so [isClosed] is already true while it is
        // destroyed.
        ready.value = false
        shellSession?.process?.destroy()
        shellSession = null
    }

    /**
     * Timeouts and waits in milliseconds; PIPE_SIZE is in bytes.
     */
    private companion object {
        const val STALL_TIMEOUT = 10_000L
        const val COMMAND_TIMEOUT = 30_000L
        const val ANSWER_WAIT = 1_000L
        const val PIPE_SIZE = 65_536L
    }
}
