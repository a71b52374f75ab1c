/*
 * Describes one file or directory by name, size, directory flag, modification time and a native
 * handle, and hands opening and I/O to task objects run on the IO dispatcher. open passes this
 * object to OpenTask, pread and pwrite use FileIoTask with an explicit file offset, and read and
 * write use BufferTask with the whole buffer. seek and tell keep currentOffset in memory, held
 * within 0..fileSize. A nonzero fileReference counts as an open handle.
 */
package com.torbera.filesystems.fs.f2fs

import androidx.annotation.Keep
import java.io.IOException
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import r3.BaseFile
import t3.BufferTask
import t3.FileIoTask
import p3.OpenTask

@Keep
class F2FsFile private constructor(): BaseFile() {

    companion object

    override var fileName: String = ""

    private var rawPath: String = ""

    /**
     * Prefixes "/" and collapses every run of slashes or backslashes into one slash, so rawPath
     * "a\\b//c" gives "/a/b/c" and an empty rawPath gives "/".
     */
    override val path get() = ("/$rawPath").replace(Pattern.compile("\\\\+|/+").toRegex(), "/")

    override var currentOffset: Long = 0
    override var fileSize: Long = 0
    override var isDir = false
    override var fileReference: Long = 0

    override var dateModified: Long = 0

    @Keep
    constructor(name: String?, isDir: Boolean, size: Long, dateModified: Long): this() {
        fileName = name ?: ""
        this.isDir = isDir
        fileSize = size
        this.dateModified = dateModified
    }

    @Keep
    constructor(name: String?, isDir: Boolean, path: String?, size: Long, dateModified: Long, fileReference: Long): this() {
        fileName = name ?: ""
        this.isDir = isDir
        fileSize = size
        this.dateModified = dateModified
        rawPath = path ?: ""
        this.fileReference = fileReference
    }

    val parentFile: BaseFile?
        get() = run {
            if (rawPath.isEmpty()) return null
            val parent =  rawPath.substringBeforeLast("/", "")
            if (parent.isEmpty()) return null
            return F2FsFile(parent, true, parent, 0, 0, 0)
        }

    fun setPath(s: String) {
        rawPath = s
    }

    fun isOpened(): Boolean {
        return fileReference != 0L
    }

    @Throws(IOException::class)
    override suspend fun open(): Boolean = withContext(Dispatchers.IO) {
        return@withContext OpenTask(this@F2FsFile).execute()
    }

    @Throws(IOException::class)
    override suspend fun pread(fileOffset: Long, buffer: ByteArray, offset: Int, length: Int): Long = withContext(Dispatchers.IO) {
        // The pwrite flag chooses the direction; length bytes move between buffer[offset..] and
        // the file at fileOffset, and FileIoTask's count is returned.
        return@withContext FileIoTask(this@F2FsFile, length, buffer, offset, fileOffset, pwrite = false).execute()
    }

    @Throws(IOException::class)
    override suspend fun pwrite(fileOffset: Long, buffer: ByteArray, offset: Int, length: Int): Long = withContext(Dispatchers.IO) {
        return@withContext FileIoTask(this@F2FsFile, length, buffer, offset, fileOffset, pwrite = true).execute()
    }

    suspend fun read(buf: ByteArray): Long = withContext(Dispatchers.IO) {
        // Uses the whole buffer and no explicit file offset.
        return@withContext BufferTask(this@F2FsFile, buf, write = false).execute()
    }

     suspend fun write(buf: ByteArray): Long = withContext(Dispatchers.IO) {
        return@withContext BufferTask(this@F2FsFile, buf, write = true).execute()
    }

    // seekOrigin: 0 = from start, 1 = from current position, 2 = back from end
    override fun seek(offset: Long, seekOrigin: Int): Long {
        // Example with fileSize 100: seek(30, 2) gives 70, then seek(50, 1) gives 120, clamped to
        // 100. Any other origin keeps the offset but still clamps it.
        when (seekOrigin) {
            0 -> currentOffset = offset
            1 -> currentOffset += offset
            2 -> currentOffset = fileSize - offset
        }
        if (currentOffset < 0) currentOffset = 0
        if (currentOffset > fileSize) currentOffset = fileSize
        return currentOffset
    }

    fun tell(): Long {
        return currentOffset
    }

    @Throws(IOException::class)
    fun reopen(): Boolean {
        if (fileReference != 0L) {
            close()
        }
        try {
            // Only resets the handle; reopening always reports failure
            path
            fileReference = 0
            return false
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    override fun setFileLength(newLength: Long): Boolean {
        return true
    }

    override fun close() {
        // Reads the handle only; nothing is released here
        fileReference
    }
}
