package com.torbera.filesystems.fs.fat

import androidx.annotation.Keep
import bravalor.UsbFile
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.time.Duration.Companion.milliseconds

@Keep
class FatFile private constructor() : UsbFile() {
    companion object {
        /**
         * Create a new empty FatFile.
         */
        fun create(): FatFile {
            return FatFile()
        }
    }

    override var currentOffset: Long = 0

    override var dateModified: Long = 0

    override var fileReference: Long = 0

    override var fileSize: Long = 0

    override var isDir: Boolean = false

    override var fileName: String = ""

    private var storedPath: String = ""

    @Keep
    constructor(
        fileName: String?,
        isDir: Boolean,
        filePath: String?,
        size: Long,
        modified: Long,
        reference: Long
    ) : this() {
        // A null name or path leaves the empty default.
        if (fileName != null) this.fileName = fileName
        this.isDir = isDir
        fileSize = size
        dateModified = modified
        if (filePath != null) storedPath = filePath
        fileReference = reference
    }

    @Keep
    constructor(
        fileName: String?,
        isDir: Boolean,
        size: Long,
        modified: Long
    ) : this() {
        if (fileName != null) this.fileName = fileName
        this.isDir = isDir
        fileSize = size
        dateModified = modified
    }

    /**
     * Releases the file's reference on the file system.
     * The current offset is reset unless keepOffset is true.
     */
    override fun close(keepOffset: Boolean) {
        // Nothing happens on a file that is not open. The reference is cleared only if
        // Fat.closeFile succeeds, but the offset is reset either way.
        if (fileReference != 0L) {
            if (Fat.closeFile(this)) {
                fileReference = 0
            }
            if (!keepOffset)
                currentOffset = 0
        }
    }

    /**
     * Get the parent directory which contains this item.
     *
     */
    override val parentFile: UsbFile? get() {
        if (storedPath.isEmpty()) return null
        // With no "/" in the path the default "" applies, so "a.txt" and "/a.txt" have no parent.
        val parentPath = storedPath.substringBeforeLast("/", "")
        if (parentPath.isEmpty()) return null
        // The parent gets its full path as fileName and a zero reference, so it starts closed.
        return FatFile(parentPath, true, parentPath, 0, 0, 0)
    }

    /**
     * Get the absolute path of this file.
     */
    override val path: String get() {
        val path = "/$storedPath"
        // Runs of slashes or backslashes collapse to one "/". For example, "dir\\sub//a.txt"
        // becomes "/dir/sub/a.txt".
        return path.replace("\\\\+|/+".toRegex(), "/")
    }

    /**
     * Get if the file is open or closed.
     * @return false if this object is closed.
     */
    override val isOpened: Boolean
        get() = fileReference != 0L

    /**
     * Opens this file.
     * If the file is already open, this call will return true;
     * @return true if the file was opened successfully.
     * @throws IOException
     */
    @Throws(IOException::class)
    override suspend fun open(): Boolean = withContext(Dispatchers.IO) {
        // An open file is not refreshed; metadata is replaced only on a fresh open.
        if (fileReference != 0L) return@withContext true

        try {
            Fat.openFile(path)?.let {
                fileReference = it.fileReference
                storedPath = it.storedPath
                fileName = it.fileName
                fileSize = it.fileSize
                isDir = it.isDir
                currentOffset = 0
            } ?: kotlin.run {
                fileReference = 0
                return@withContext false
            }
            return@withContext true
        } catch (e: Exception) {
            e.printStackTrace()
            return@withContext false
        }
    }

    /**
     * Reads data from this file into a buffer. This method reads starting from the offset given.
     * It will read up to length bytes and will return the number of bytes read, or -1 if an
     * error occurred. A short read is retried up to five times, reopening the file after a
     * short pause.
     *
     * @param offset
     * offset bytes from the beginning of the file.
     * @param buffer
     * buffer to read the bytes into.
     * @param bufferOffset
     * offset in the buffer to start writing data.
     * @param length
     * number of bytes to be read.
     * @return
     * number of bytes actually read, or -1 if an error occurred.
     */
    @Throws(IOException::class)
    override suspend fun pread(
        offset: Long,
        buffer: ByteArray,
        bufferOffset: Int,
        length: Int
    ): Int = withContext(Dispatchers.IO) {
        var blockRead: Int = -1
        // A closed file is reopened first, so a closed file still returns -1 even when length is
        // zero.
        if (fileReference == 0L)
            reopen()
        if (fileReference == 0L)
            return@withContext blockRead
        if (length <= 0) return@withContext 0
        var retry = 0
        // Each pass rereads the whole range from the same offset. The result is the count from the
        // last attempt only, not a running total, so after five short reads it may be short or -1.
        do {
            if (blockRead == length) break
            // The caller's array is filled directly only when it is exactly the requested range.
            // Otherwise a temporary array of length bytes is read and only the bytes actually read
            // are copied in.
            if (length == buffer.size && bufferOffset == 0) {
                blockRead = Fat.readFile(this@FatFile, buffer, offset)
            } else {
                val tmpBuf = ByteArray(length);
                blockRead = Fat.readFile(this@FatFile, tmpBuf, offset)
                if (blockRead > 0)
                    System.arraycopy(tmpBuf, 0, buffer, bufferOffset, blockRead)
            }
            // A short read pauses and reopens, keeping currentOffset, before the next attempt.
            // This also happens after the fifth attempt.
            if (blockRead != length) {
                delay(100.milliseconds)
                reopen()
            }
            retry++
        } while (retry < 5)
        return@withContext blockRead
    }

    /**
     * Writes data into this file from a buffer.
     * Starting at the given byte offset, data is copied from the buffer into the file.
     * The file size is updated when the write goes past its end. A short write is retried
     * up to five times, reopening the file after a short pause.
     *
     * @param offset
     * offset bytes from the beginning of the file.
     * @param buffer
     * buffer to read the bytes from.
     * @param bufferOffset
     * offset in the buffer to start reading data.
     * @param length
     * number of bytes to be written.
     * @return
     * number of bytes written, or -1 if an error occurred.
     */
    @Throws(IOException::class)
    override suspend fun pwrite(
        offset: Long,
        buffer: ByteArray,
        bufferOffset: Int,
        length: Int
    ): Int = withContext(Dispatchers.IO) {
        var blockWrite: Int = -1
        if (fileReference == 0L)
            reopen()
        if (fileReference == 0L)
            return@withContext blockWrite
        if (length <= 0) return@withContext 0
        var retry = 0
        // This mirrors pread: five attempts at most, each rewriting the full range, returning the
        // last attempt's count.
        do {
            if (blockWrite == length) break
            if (length == buffer.size && bufferOffset == 0) {
                blockWrite = Fat.writeFile(this@FatFile, buffer, offset)
                // fileSize only grows, to the end of the bytes written. For example, 10 bytes
                // written at offset 95 of a 100-byte file give 105.
                if (blockWrite > 0 && offset + blockWrite > fileSize)
                    fileSize = offset + blockWrite
            } else {
                val tmpBuf = ByteArray(length)
                // This copies the requested slice, so bufferOffset + length must lie within buffer
                // or arraycopy throws.
                System.arraycopy(buffer, bufferOffset, tmpBuf, 0, length)
                blockWrite = Fat.writeFile(this@FatFile, tmpBuf, offset)
                if (blockWrite > 0 && offset + blockWrite > fileSize)
                    fileSize = offset + blockWrite
            }
            if (blockWrite != length) {
                delay(100.milliseconds)
                reopen()
            }

            retry++
        } while (retry < 5)
        return@withContext blockWrite
    }

    /**
     * Read data from this file into a buffer.
     * Starting at the current offset, data will be read into the buffer.
     *
     * @param buffer
     * buffer to read the bytes into.
     * @return
     * number of bytes actually read, or -1 if an error occurred.
     */
    override suspend fun read(buffer: ByteArray): Int = withContext(Dispatchers.IO) {
        // A failed read (-1) leaves the offset where it was.
        return@withContext pread(currentOffset, buffer, 0, buffer.size).also { if (it > 0) currentOffset += it }
    }

    @Throws(IOException::class)
    override fun reopen(): Boolean {
        // close(true) keeps currentOffset, so unlike open() a reopen leaves the position where it
        // was.
        if (fileReference != 0L) {
            close(true)
        }
        try {
            Fat.openFile(path)?.let {
                fileReference = it.fileReference
                storedPath = it.storedPath
                fileName = it.fileName
                fileSize = it.fileSize
                isDir = it.isDir
                return true
            } ?: kotlin.run {
                fileReference = 0
                return false
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Set the offset position.
     * The result is kept between 0 and the file size.
     * @param whence
     * 0 sets the offset to value.
     * 1 sets the offset to position + value.
     * 2 sets the offset to file length - value.
     * @param offset
     */
    override fun seek(offset: Long, whence: Int): Long {
        when (whence) {
            0 -> currentOffset = offset
            1 -> currentOffset += offset
            2 -> currentOffset = fileSize - offset
        }
        // Out-of-range results are clamped. For example, with fileSize 100, whence 2 and offset 30
        // give 70, then whence 1 and offset 50 give 100, not 120. An unknown whence only clamps.
        if (currentOffset < 0) currentOffset = 0
        if (currentOffset > fileSize) currentOffset = fileSize
        return currentOffset
    }

    /**
     * Get the offset position from the beginning of the file, in bytes.
     * @return Return the offset position from the beginning of the file, in bytes.
     */
    override fun tell(): Long {
        return currentOffset
    }

    /**
     * Expand or shrink the file to the desired length.
     * @param length Length in bytes.
     * @return
     * true if length was valid and the file was expanded or shrunk successfully.
     */
    override fun setFileLength(length: Long): Boolean {
        return Fat.setFileLength(this, length)
    }

    /**
     * Write data to the file.
     * Starting at the current offset, data is copied from the buffer into the file.
     * @param buffer
     * The source buffer to copy from.
     */
    override suspend fun write(buffer: ByteArray): Int = withContext(Dispatchers.IO) {
        return@withContext pwrite(currentOffset, buffer, 0, buffer.size).also {
            if (it > 0) currentOffset += it
        }
    }

    fun setPath(path: String) {
        this.storedPath = path
    }
}
