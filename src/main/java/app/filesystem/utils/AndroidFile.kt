package app.filesystem.utils

import android.os.ParcelFileDescriptor as PFD
import android.os.ParcelFileDescriptor.AutoCloseInputStream
import android.os.ParcelFileDescriptor.AutoCloseOutputStream
import android.system.ErrnoException
import android.system.OsConstants
import bravalor.UsbFile
import java.io.File
import java.io.FileFilter
import java.io.FilenameFilter
import java.io.IOException
import java.net.URI
import java.util.concurrent.Semaphore
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * Presents a UsbFile as a java.io.File with an empty base path. Path, name, size, date and
 * directory queries are answered from fsFile, and every mutating call returns false without
 * touching the device.
 */
class AndroidFile(
    val fsFile: UsbFile
) : File("") {

    companion object {
        const val TAG = "AndroidFile"

        /**
         * Each chunk is 1 * 1024 * 1024 = 1,048,576 bytes, so a 3,000,000-byte file crosses the
         * pipe in three chunks.
         */
        const val BUFFER_SIZE = 1 * 1024 * 1024

        /**
         * Runs on its own thread for one read-mode descriptor. It reads chunks from fsFile at
         * f.position and writes them into the pipe's write side until a read returns zero, fails
         * or the reader goes away.
         */
        private fun pumpRead(pipe: PFD, s: Semaphore, f: AndroidFile) {
            try {
                AutoCloseOutputStream(pipe).use { os ->

                    val buffer = ByteArray(BUFFER_SIZE)
                    // Starts positive so that an exception before the first read ends the loop
                    // through continueRead instead of the closeWithError branch.
                    var currentChunkSize = 1

                    var continueRead = true

                    while (continueRead) {

                        try {
                            s.acquire()
                            currentChunkSize = runBlocking(Dispatchers.IO) {
                                try {
                                    // Only positive counts advance position. For a 1,500,000-byte
                                    // file, if pread returns 1,048,576 and then 451,424, position
                                    // goes to 1,048,576 and then to 1,500,000, and the next call
                                    // starts there.
                                    withTimeout(5_000.milliseconds) { f.fsFile.pread(f.position, buffer).apply { if (this > 0) f.position += this } }
                                } catch (e: Exception) {
                                    // A failed or timed-out read stops the pump
                                    continueRead = false
                                    -1
                                }
                            }
                            if (currentChunkSize > 0) {
                                // A false result means the reader closed its end, so pumping stops
                                // quietly. Other IOExceptions propagate to the catch below, which
                                // also stops it.
                                synchronized(os) { if (!f.writeChunk(os, buffer, currentChunkSize)) continueRead = false }
                            }
                            s.release()
                        } catch (e: Exception) {
                            // The permit is released on this path too, so an exception from the
                            // read or the write does not leave it held.
                            s.release()
                            continueRead = false
                        }
                        // A zero read means end of file, so leaving the loop closes the pipe and the
                        // reader sees EOF; a failed read closes it with an error that the reader
                        // gets instead.
                        if (currentChunkSize < 0) pipe.closeWithError("Read failed at ${f.position}")
                        if (currentChunkSize <= 0) break
                    }
                }
            } catch (e: Exception) {
            }
        }

        /**
         * Mirror of pumpRead for write-mode descriptors. It reads chunks the caller wrote into the
         * pipe and pwrites them to fsFile at f.position until the writer closes its end or a write
         * fails.
         */
        private fun pumpWrite(pipe: PFD, s: Semaphore, f: AndroidFile) {
            try {
                AutoCloseInputStream(pipe).use { inputStream ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    var continueWrite = true

                    while (continueWrite) {
                        try {
                            s.acquire()
                            val dataSize = synchronized(inputStream) { f.readChunk(inputStream, buffer) }
                            // readChunk turns any exception into -1, so end of stream and a read
                            // error both end the pump the same way.
                            if (dataSize <= 0) {
                                s.release()
                                continueWrite = false
                                break
                            } else {
                                runBlocking(Dispatchers.IO) {
                                    try {
                                        // Position advances only when the whole chunk was written.
                                        // If dataSize is 4096 and pwrite returns 4096, position
                                        // moves by 4096. If it returns 1000, position stays put
                                        // and the pump stops.
                                        withTimeout(5_000.milliseconds) { f.fsFile.pwrite(f.position, buffer, 0, dataSize).let { if (it == dataSize) f.position += it else continueWrite = false } }
                                    } catch (e: Exception) {
                                        // A failed or timed-out write stops the pump, as a short one does
                                        continueWrite = false
                                    }
                                }
                                s.release()

                                if (!continueWrite) break
                            }
                        } catch (e: Exception) {
                            s.release()
                            continueWrite = false
                        }
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Identity is the device path alone, matching hashCode.
     */
    override fun equals(other: Any?): Boolean = when {
        this === other -> true
        other !is AndroidFile -> false
        else -> fsFile.path == other.fsFile.path
    }

    /**
     * Fixed answers stand in for checks that a plain File would make against the local disk.
     */
    override fun exists(): Boolean = true
    override fun getAbsoluteFile(): File = this
    override fun getAbsolutePath(): String = fsFile.path
    override fun getCanonicalFile(): File = this
    override fun getCanonicalPath(): String = fsFile.path
    override fun getFreeSpace(): Long = 0L
    override fun getName(): String = fsFile.fileName
    override fun getParent(): String? = fsFile.parentFile?.path
    override fun getParentFile(): File? = fsFile.parentFile?.let { AndroidFile(it) }
    override fun getPath(): String = fsFile.path
    override fun getTotalSpace(): Long = 0L
    override fun getUsableSpace(): Long = 0L
    override fun setReadOnly(): Boolean = false
    override fun isAbsolute(): Boolean = true
    override fun isDirectory(): Boolean = fsFile.isDir
    override fun isFile(): Boolean = !fsFile.isDir
    override fun isHidden(): Boolean = false
    override fun lastModified(): Long = fsFile.dateModified
    override fun length(): Long = fsFile.fileSize
    override fun canRead(): Boolean = true
    override fun canWrite(): Boolean = true
    override fun canExecute(): Boolean = true
    override fun createNewFile(): Boolean = false
    override fun delete(): Boolean = false
    override fun deleteOnExit() {}
    override fun mkdir(): Boolean = false
    override fun mkdirs(): Boolean = false
    override fun renameTo(dest: File): Boolean = false
    override fun setExecutable(executable: Boolean, ownerOnly: Boolean): Boolean = false
    override fun setReadable(readable: Boolean, ownerOnly: Boolean): Boolean = false
    override fun setWritable(writable: Boolean, ownerOnly: Boolean): Boolean = false
    override fun setLastModified(time: Long): Boolean = false
    override fun hashCode(): Int = fsFile.path.hashCode()
    override fun setExecutable(executable: Boolean): Boolean = false
    override fun setReadable(readable: Boolean): Boolean = false
    override fun setWritable(writable: Boolean): Boolean = false
    override fun list(): Array<String>? = null
    override fun list(filter: FilenameFilter?): Array<String> = emptyArray()
    override fun listFiles(): Array<File?>? = null
    override fun listFiles(filter: FilenameFilter?): Array<File?>? = emptyArray()
    override fun listFiles(filter: FileFilter?): Array<File?>? = emptyArray()

    /**
     * The descriptor most recently handed out, kept so that reopening or closeResources can close
     * it.
     */
    private var pfd: PFD? = null
    /**
     * Byte offset in fsFile shared by the active pump thread and seekTo; every pread and pwrite
     * starts here.
     */
    private var position: Long = 0L

    @Synchronized
    fun openParcelFileDescriptor(mode: String): PFD {
        // Only one descriptor is tracked per file, so opening again closes the previous one and
        // its pump sees a broken pipe; the new one starts at the file's start.
        pfd?.close()
        pfd = null
        position = 0L
        // Opening blocks the caller until fsFile is ready, so both pumps can read or write at
        // once.
        if (!fsFile.isOpened) runBlocking(Dispatchers.IO) { fsFile.open() }
        return when {
            // "r" is tested first, so a mode such as "rw" yields a read-only pipe.
            mode.contains("r") -> createReadModePfd()
            mode.contains("w") -> createWriteModePfd()
            else -> throw IllegalArgumentException("Unsupported file mode: $mode")
        }.also {
            pfd = it
        }
    }

    @Synchronized
    private fun createReadModePfd(): PFD {
        try {
            // A reliable pipe lets pumpRead report a failed read through closeWithError, and the
            // reader then gets an error instead of a clean end of file.
            val pipe = PFD.createReliablePipe()
            val readSide = pipe[0]
            val writeSide = pipe[1]
            val semaphore = Semaphore(1)

            // Daemon threads do not keep the process alive if a pump is blocked. The millisecond
            // timestamp keeps the names apart in thread dumps.
            Thread {
                pumpRead(writeSide, semaphore, this@AndroidFile)
            }.apply {
                priority = Thread.MAX_PRIORITY
                this.name = "FSRead-${System.currentTimeMillis()}"
                isDaemon = true
                start()
            }
            // The caller gets the read side, and the pump thread owns and closes the write side.
            return readSide
        } catch (e: Exception) {
            throw IOException("Cannot create pipe: ${e.message}", e)
        }
    }

    @Synchronized
    private fun createWriteModePfd(): PFD {
        try {
            // The write direction uses a plain pipe, because pumpWrite only needs end-of-stream
            // from the writer.
            val pipe = PFD.createPipe()
            val readSide = pipe[0]
            val writeSide = pipe[1]
            val semaphore = Semaphore(1)

            Thread {
                pumpWrite(readSide, semaphore, this@AndroidFile)
            }.apply {
                priority = Thread.MAX_PRIORITY
                this.name = "FSWrite-${System.currentTimeMillis()}"
                isDaemon = true
                start()
            }
            // The caller writes into this side, and pumpWrite drains the other.
            return writeSide
        } catch (e: Exception) {
            throw IOException("Cannot create write pipe: ${e.message}", e)
        }
    }

    /**
     * A broken pipe is detected either by errno EPIPE or by the words "pipe", "epipe" or "broken"
     * in the lowercased message.
     */
    private fun isBrokenPipe(e: Exception): Boolean {
        val message = e.message?.lowercase() ?: ""
        return message.contains("pipe") ||
               message.contains("epipe") ||
               message.contains("broken") ||
               (e is ErrnoException && e.errno == OsConstants.EPIPE)
    }

    /**
     * Returns the byte count from the pipe, or -1 for end of stream or any exception.
     */
    private fun readChunk(inputStream: AutoCloseInputStream, buffer: ByteArray): Int = try {
        inputStream.read(buffer)
    } catch (e: IOException) {
        -1
    } catch (e: Exception) {
        -1
    }

    private fun writeChunk(outputStream: AutoCloseOutputStream, buffer: ByteArray, chunkSize: Int): Boolean = try {
        outputStream.write(buffer, 0, chunkSize)
        // Flushing each chunk hands the data to the reader before the next device read begins.
        outputStream.flush()
        true
    } catch (e: IOException) {
        if (isBrokenPipe(e)) {
            false // Graceful close, not an error
        } else {
            throw e // Re-throw if it's a different IOException
        }
    }

    @Throws(IOException::class)
    fun seekTo(newOffset: Long, whence: Int): Long {
        val current = fsFile.seek(newOffset, whence)
        position = current
        return current
    }

    override fun toString(): String {
        return "AndroidFile(fsFile=${fsFile.path})"
    }

    /**
     * The URI is built from the device path under the file scheme, with no host and no fragment.
     */
    override fun toURI(): URI = URI("file", null, fsFile.path, null)

    /**
     * Ordering compares path strings, and for an AndroidFile that is fsFile.path.
     */
    override fun compareTo(other: File): Int = path.compareTo(other.path)

    /**
     * Closing the descriptor first ends any pump on a broken or closed pipe before fsFile itself
     * is closed.
     */
    fun closeResources() {
        pfd?.close()
        pfd = null
        fsFile.close()
    }
}
