/*
 * Represents a file or directory on an Ext volume, holding its name, size, path, modification time
 * and a native handle (fileReference) that is zero while closed. open and reopen fill these fields
 * from the ExtFile that Ext.openFile returns, and close releases the handle through Ext.closeFile.
 * pread and pwrite first reopen a closed file, then retry short transfers up to five times,
 * pausing 100 ms and reopening between attempts. read and write move currentOffset forward, while
 * seek and tell manage it and seek keeps it within 0..fileSize.
 */
package com.torbera.filesystems.fs.ext

import androidx.annotation.Keep
import bravalor.UsbFile
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * UsbFile implementation backed by the Ext file system.
 */
@Keep
class ExtFile private constructor() : UsbFile() {
    companion object {
        /**
         * Returns an instance with every field at its default: empty name and path, zero size and
         * zero handle.
         */
        fun create(): ExtFile {
            return ExtFile()
        }
    }

    @Keep
    constructor(name: String?, isDirectory: Boolean, absolutePath: String?, size: Long, modified: Long, id: Long) : this() {
        // Null name or path become empty strings, and an empty rawPath later makes parentFile
        // null. The id becomes the handle, so a non-zero id makes isOpened true without any call
        // to open.
        this.fileName = name ?: ""
        this.isDir = isDirectory
        this.fileSize = size
        this.rawPath = absolutePath ?: ""
        this.dateModified = modified
        this.fileReference = id
    }

    @Keep
    constructor(name: String?, isDirectory: Boolean, size: Long, lastModified: Long) : this() {
        // rawPath stays empty and fileReference stays zero here, so open passes an empty path to
        // Ext.openFile unless setPath is called first.
        if(name != null) this.fileName = name
        this.isDir = isDirectory
        this.fileSize = size
        this.dateModified = lastModified
    }

    override var fileReference : Long = 0
    override var currentOffset:Long = 0
    override var fileName = ""
    override var fileSize:Long = 0
    private var rawPath:String = ""
    /**
     * A slash is prefixed, and each run of slashes or of backslashes becomes a single slash, so
     * rawPath "dir//f" gives "/dir/f".
     */
    override val path: String
        get() = ("/$rawPath").replace("\\\\+|/+".toRegex(), "/")

    override var isDir:Boolean = false
    override var dateModified:Long = 0

    override val parentFile: UsbFile?
        get() {
            if (rawPath.isEmpty())
                return null
            // rawPath "a/b/c" yields a directory named and located at "a/b" with zero size and
            // handle. A path with no slash, or whose only slash is its first character as in "/a",
            // gives null.
            val path = rawPath.substringBeforeLast("/", "")
            if (path.isEmpty())
                return null
            return ExtFile(path, true, path, 0, 0, 0)

        }

    override val isOpened: Boolean
        get() = fileReference != 0L

    override suspend fun open(): Boolean = withContext(Dispatchers.IO) {
        // An existing handle counts as success without touching any field. Otherwise the fields
        // are copied from Ext.openFile's result and the offset rewinds to 0. Exceptions are
        // printed and return false.
        if (fileReference == 0L) {
            try {
                val retValue = Ext.openFile(rawPath)
                if (retValue != null) {
                    fileReference = retValue.fileReference
                    rawPath = retValue.rawPath
                    fileName = retValue.fileName
                    fileSize = retValue.fileSize
                    isDir = retValue.isDir
                    currentOffset = 0
                    return@withContext true
                } else {
                    fileReference = 0L
                    return@withContext false
                }
            } catch (w:Exception) {
                w.printStackTrace()
            }
            return@withContext false
        }
        return@withContext true
    }

    override fun reopen(): Boolean {
        // Any current handle is closed with the offset kept. Unlike open, this path leaves
        // currentOffset unchanged, so sequential read and write continue from the same position.
        if(fileReference != 0L) close(true)
        try {
            val retValue = Ext.openFile(rawPath)
            if (retValue != null) {
                fileReference = retValue.fileReference
                rawPath = retValue.rawPath
                fileName = retValue.fileName
                fileSize = retValue.fileSize
                isDir = retValue.isDir
                return true
            } else {
                fileReference = 0L
                return false
            }
        } catch (w:Exception) {
            w.printStackTrace()
        }
        return false
    }

    fun setPath(path: String) {
        rawPath = path
    }

    override fun close(keepOffset: Boolean) {
        if (fileReference != 0L) {
            // The handle is cleared only when Ext.closeFile reports success, but the offset is
            // reset either way when keepOffset is false.
            if (Ext.closeFile(this))
                fileReference = 0L
            if (!keepOffset)
                currentOffset = 0
        }
    }

    override fun setFileLength(length: Long): Boolean {
        return Ext.setFileSize(this, length)
    }

    override suspend fun pwrite(offset: Long, buffer: ByteArray, bufferOffset: Int, length: Int): Int = withContext(Dispatchers.IO) {
        if(fileReference == 0L) this@ExtFile.reopen()
        if (fileReference == 0L) {
            return@withContext -1
        } else {
            // A zero or negative length returns 0 without calling Ext.
            if (length <= 0) return@withContext 0
            var retValue = -1
            // Up to five attempts; the file is reopened after every short write
            for(i in 0 until 5) {
                // retValue starts at -1, so the first attempt always runs. After five short
                // attempts the last count is returned, and it may be short or negative.
                if(retValue == length) break
                // The whole buffer goes straight through; otherwise only the requested slice is
                // copied out so the write starts at bufferOffset.
                retValue = if (length == buffer.size && bufferOffset == 0) {
                    Ext.writeFile(this@ExtFile, buffer, offset)
                } else {
                    val temp = ByteArray(length)
                    System.arraycopy(buffer, bufferOffset, temp, 0, length)
                    Ext.writeFile(this@ExtFile, temp, offset)
                }
                if (retValue > 0) {
                    // A write past the end grows fileSize: writing 10 bytes at offset 95 into a
                    // 100-byte file sets it to 105.
                    if (offset + retValue > fileSize)
                        fileSize = offset + retValue
                }
                if (retValue != length) {
                    // This pause and reopen also run after the fifth short attempt, even though no
                    // further attempt follows.
                    delay(100.toDuration(DurationUnit.MILLISECONDS))
                    this@ExtFile.reopen()
                }
            }

            return@withContext retValue
        }
    }

    override suspend fun pread(offset: Long, buffer: ByteArray, bufferOffset: Int, length: Int): Int = withContext(Dispatchers.IO) {
        if(fileReference == 0L) this@ExtFile.reopen()
        if (fileReference == 0L) {
            return@withContext -1
        } else {
            if (length <= 0) return@withContext 0
            var retValue = -1
            // Up to five attempts; the file is reopened after every short read
            for(i in 0 until 5) {
                if(retValue == length) break
                // As in pwrite, a whole buffer starting at index 0 is read directly, and anything
                // else goes through a temporary array.
                retValue = if (length == buffer.size && bufferOffset == 0) {
                    Ext.readFile(this@ExtFile, buffer, offset)
                } else {
                    val tempBuf = ByteArray(length)
                    val numRead = Ext.readFile(this@ExtFile, tempBuf, offset)
                    if (numRead > 0)
                        // Only the bytes actually read are copied, so the rest of buffer keeps its
                        // previous contents.
                        System.arraycopy(tempBuf, 0, buffer, bufferOffset, numRead)
                    numRead
                }
                if(retValue != length) {
                    delay(100.toDuration(DurationUnit.MILLISECONDS))
                    this@ExtFile.reopen()
                }
            }

            return@withContext retValue
        }
    }

    override suspend fun read(buffer: ByteArray): Int = withContext(Dispatchers.IO) {
        // Only a positive count advances the offset, so a failed read returning -1 leaves
        // currentOffset where it was.
        val num = pread(currentOffset, buffer, 0, buffer.size)
        if (num > 0) currentOffset += num
        num
    }

    override suspend fun write(buffer: ByteArray): Int = withContext(Dispatchers.IO) {
        val num = pwrite(currentOffset, buffer, 0, buffer.size)
        if (num > 0) currentOffset += num
        num
    }

    override fun seek(offset: Long, whence:Int): Long {
        when (whence) {
            // With fileSize 100, seek(30, 2) gives 70, seek(-5, 0) is clamped to 0, and seek(150,
            // 0) to 100. Any other whence only applies the clamp.
            0-> currentOffset = offset
            1-> currentOffset += offset
            2-> currentOffset = fileSize - offset
        }

        if (currentOffset < 0)
            currentOffset = 0
        if (currentOffset > fileSize)
            currentOffset = fileSize

        return currentOffset
    }

    override fun tell(): Long = currentOffset
}
