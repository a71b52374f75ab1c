/*
 * Wraps a file reached through the Ntfs calls as a UsbFile with its own cursor. A nonzero
 * fileReference means the file is open. open and reopen get it from Ntfs.openFile and copy that
 * result's metadata into this object. read and write go through pread and pwrite at currentOffset
 * and move the cursor forward. pread and pwrite reopen a closed file first and retry short
 * transfers.
 */
package com.torbera.filesystems.fs.ntfs

import androidx.annotation.Keep
import bravalor.UsbFile
import java.io.IOException
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Keep
class NtfsFile private constructor() : UsbFile() {
    override var currentOffset = 0L
    override var dateModified = 0L
    override var fileReference = 0L
    override var fileSize = 0L
    override var isDir = false
    override var fileName = ""
    override var path = ""
        get() = "/$field".replace("""\\+|/+""".toRegex(), "/")

    override val isOpened: Boolean
        get() = fileReference != 0L

    @Keep
    constructor(name: String?, isDir: Boolean, fileSize: Long, dateModified: Long) : this() {
        if (name != null) this.fileName = name
        this.isDir = isDir
        this.fileSize = fileSize
        this.dateModified = dateModified
    }

    @Keep
    constructor(name: String?, isDir: Boolean, path: String?, fileSize: Long, dateModified: Long, fileReference: Long) : this() {
        if (name != null) this.fileName = name
        this.isDir = isDir
        this.fileSize = fileSize
        this.dateModified = dateModified
        if (path != null) this.path = path
        this.fileReference = fileReference
    }

    /**
     * The cursor moves only on a positive count, so a -1 failure leaves currentOffset where it
     * was.
     */
    override suspend fun write(buffer: ByteArray): Int = withContext(Dispatchers.IO) {
        val writeSize = pwrite(currentOffset, buffer, 0, buffer.size)
        if (writeSize > 0) currentOffset += writeSize
        writeSize
    }

    override suspend fun read(buffer: ByteArray): Int = withContext(Dispatchers.IO) {
        val readSize = pread(currentOffset, buffer, 0, buffer.size)
        if (readSize > 0) currentOffset += readSize
        readSize
    }

    @Throws(IOException::class)
    override suspend fun pwrite(offset: Long, buffer: ByteArray, bufferOffset: Int, length: Int): Int = withContext(Dispatchers.IO) {
        var result = -1
        // A closed file gets one reopen attempt; if fileReference is still zero, the call returns
        // -1 without writing.
        if (fileReference == 0L) {
            reopen()
        }
        if (fileReference == 0L) {
            return@withContext -1
        }
        if (length == 0) {
            return@withContext 0
        }
        // Makes up to five attempts, all at the same offset, and returns only the last attempt's
        // count. Each attempt that falls short waits 100 ms and reopens, including the fifth.
        var i = 0
        while (i < 5) {
            if (result == length) {
                break
            }
            // The whole-buffer case writes the array directly. Otherwise the slice from
            // bufferOffset to bufferOffset+length is copied first.
            if (length == buffer.size && bufferOffset == 0) {
                result = Ntfs.writeFile(this@NtfsFile, buffer, offset)
                // fileSize grows to cover the written range: offset 90 with 20 bytes written on a
                // 100-byte file gives 110.
                if (result > 0 && offset + result > fileSize) {
                    fileSize = offset + result
                }
            } else {
                val newSrc = ByteArray(length)
                System.arraycopy(buffer, bufferOffset, newSrc, 0, length)
                result = Ntfs.writeFile(this@NtfsFile, newSrc, offset)
                if (result > 0 && offset + result > fileSize) {
                    fileSize = offset + result
                }
            }
            i += 1
            if (result != length) {
                delay(100.milliseconds)
                reopen()
            }
        }
        result
    }

    @Throws(IOException::class)
    override suspend fun pread(offset: Long, buffer: ByteArray, bufferOffset: Int, length: Int): Int = withContext(Dispatchers.IO) {
        var result = -1
        if (fileReference == 0L) {
            reopen()
        }
        if (fileReference == 0L) {
            return@withContext -1
        }
        if (length == 0) {
            return@withContext 0
        }
        // Same retry scheme as pwrite: five attempts at one offset with a 100 ms wait and a reopen
        // after each short read.
        var i = 0
        while (i < 5) {
            if (result == length) {
                break
            }
            if (length == buffer.size && bufferOffset == 0) {
                result = Ntfs.readFile(this@NtfsFile, buffer, offset)
            } else {
                val newDest = ByteArray(length)
                result = Ntfs.readFile(this@NtfsFile, newDest, offset)
                // Only the bytes actually read are copied back into buffer.
                if (result > 0) System.arraycopy(newDest, 0, buffer, bufferOffset, result)
            }
            i += 1
            if (result != length) {
                delay(100.milliseconds)
                reopen()
            }
        }
        result
    }

    @Throws(IOException::class)
    override fun reopen(): Boolean {
        // Closing with keepOffset true keeps currentOffset, so a retried read or write resumes at
        // the same position. open, by contrast, resets the cursor.
        if (fileReference != 0L) close(true)
        // Any exception from openFile is printed and turned into false rather than thrown.
        return try {
            val file = Ntfs.openFile(path)
            if (file == null) {
                fileReference = 0L
                return false
            }
            fileReference = file.fileReference
            path = file.path
            fileName = file.fileName
            fileSize = file.fileSize
            isDir = file.isDir
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * A whence other than 0, 1 or 2 leaves the offset unchanged apart from clamping. Example:
     * seek(-5, 1) from offset 3 gives -2, which is clamped to 0.
     */
    override fun seek(offset: Long, whence: Int): Long {
        when (whence) {
            0 -> currentOffset = offset
            1 -> currentOffset += offset
            // Whence 2 subtracts from the end, so seek(10, 2) on a 100-byte file gives 90. Every
            // result is clamped to 0..fileSize.
            2 -> currentOffset = fileSize - offset
        }
        if (currentOffset < 0) currentOffset = 0
        if (currentOffset > fileSize) currentOffset = fileSize
        return currentOffset
    }

    override fun setFileLength(length: Long): Boolean {
        return Ntfs.setFileLength(this, length)
    }

    @Throws(IOException::class)
    override suspend fun open(): Boolean = withContext(Dispatchers.IO) {
        // An already open file is left alone and reported as true. Its cursor and metadata are not
        // refreshed.
        if (fileReference == 0L) {
            return@withContext try {
                val file = Ntfs.openFile(path)
                if (file == null) {
                    fileReference = 0L
                    return@withContext false
                }
                fileReference = file.fileReference
                path = file.path
                fileName = file.fileName
                fileSize = file.fileSize
                isDir = file.isDir
                currentOffset = 0L
                true
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }
        true
    }

    override fun close(keepOffset: Boolean) {
        if (fileReference != 0L) {
            // fileReference is cleared only when closeFile reports success. The cursor is still
            // reset whenever keepOffset is false.
            if (Ntfs.closeFile(this)) fileReference = 0L
            if (!keepOffset) currentOffset = 0L
        }
    }

    override val parentFile: UsbFile? get() {
        if (path.isEmpty()) return null
        // "/a/b" yields "/a". "/a" yields an empty string, so a top-level entry has no parent.
        val parentPath = path.substringBeforeLast("/", "")
        if (parentPath.isEmpty()) return null
        // The parent is marked as a directory with zero size, date and reference, so it has no
        // real metadata until open fills it in.
        return NtfsFile(parentPath, true, parentPath, 0, 0, 0)
    }

    override fun tell(): Long {
        return currentOffset
    }

    companion object {
        /**
         * The instance has an empty name and path and a zero reference, so its fields must be set
         * before open can find anything.
         */
        fun create(): NtfsFile {
            return NtfsFile()
        }
    }
}
