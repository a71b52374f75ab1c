/*
 * Represents an NTFS file or directory by its name, size, modification time, path and a reference
 * number, and passes I/O to the Ntfs object. A nonzero fileReference means the handle is open.
 * close clears it only when Ntfs.d succeeds, and reopen fills the reference, path, name, size and
 * directory flag from Ntfs.getInfo. The suspending open, pread, pwrite, read and write calls run
 * on the IO dispatcher. seek and tell only move the local currentOffset, which is kept within 0 to
 * fileSize.
 */
package com.torbera.filesystems.fs.ntfs3g

import androidx.annotation.Keep
import java.io.IOException
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import r3.b_2

@Keep
class NtfsFile private constructor() : b_2() {

    companion object

    override var dateModified: Long = 0

    override var fileName: String = ""

    override var fileReference: Long = 0

    override var isDir: Boolean = false

    override var fileSize: Long = 0

    override var currentOffset = 0L

    /**
     * The path is stored as given: path normalizes it on each read, while getParentFile works on
     * this raw form.
     */
    private var rawPath: String = ""

    // Absolute path with runs of slashes or backslashes collapsed to a single "/"
    override val path: String
        get() {
            // For example, rawPath "a\b//c" becomes "/a\b//c" and then "/a/b/c", and "/x" gives
            // "//x" and then "/x".
            val path = "/$rawPath"
            val pattern = Pattern.compile("\\\\+|/+");
            return pattern.matcher(path).replaceAll("/");
        }

    /**
     * This form leaves rawPath empty and fileReference at 0, so isOpened is false and
     * getParentFile returns null.
     */
    @Keep
    constructor(name: String?, isDir: Boolean, size: Long, dateModified: Long) : this() {
        if (name != null) {
            fileName = name
        }
        this.isDir = isDir
        fileSize = size
        this.dateModified = dateModified
    }

    @Keep
    constructor(
        name: String?, isDir: Boolean, path: String?, size: Long, dateModified: Long, fileReference: Long
    ) : this() {
        if (name != null) {
            fileName = name
        }
        this.isDir = isDir
        fileSize = size
        this.dateModified = dateModified
        if (path != null) {
            rawPath = path
        }
        this.fileReference = fileReference
    }

    fun setPath(s: String) {
        rawPath = s
    }

    override fun close() {
        if (fileReference != 0L) {
            // If Ntfs.d returns false, the reference is kept and the file still counts as opened.
            if (Ntfs.d(this)) {
                fileReference = 0
            }
        }
    }

    fun getParentFile(): b_2? {
        if (rawPath.isEmpty()) return null
        // "dir/sub/f" yields "dir/sub", while "f" or "/f" yields "" and so null; the parent has
        // size 0 and is not opened.
        val parentPath = rawPath.substringBeforeLast("/", "")
        if (parentPath.isEmpty()) return null
        return NtfsFile(parentPath, true, parentPath, 0, 0, 0)
    }

    fun isOpened(): Boolean = fileReference != 0L

    @Throws(IOException::class)
    override suspend fun open(): Any {
        return withContext(Dispatchers.IO) {
            Ntfs.open(this@NtfsFile)
        }
    }

    /**
     * The fileOffset argument goes straight to Ntfs rather than currentOffset.
     */
    @Throws(IOException::class)
    override suspend fun pread(fileOffset: Long, buffer: ByteArray, offset: Int, length: Int): Int =
        withContext(Dispatchers.IO) {
            Ntfs.pread(this@NtfsFile, length, buffer, offset, fileOffset)
        }

    @Throws(IOException::class)
    override suspend fun pwrite(fileOffset: Long, buffer: ByteArray, offset: Int, length: Int): Int =
        withContext(Dispatchers.IO) {
            Ntfs.pwrite(this@NtfsFile, length, buffer, offset, fileOffset)
        }

    suspend fun read(buf: ByteArray): Any = withContext(Dispatchers.IO) {
        Ntfs.read(this@NtfsFile, buf)
    }

    @Throws(IOException::class)
    fun reopen(): Boolean {
        if (fileReference != 0L) {
            close()
        }
        try {
            // A failed lookup marks the file closed and returns false; an exception is printed and
            // also gives false.
            val tmp = Ntfs.getInfo(path) ?: run {
                fileReference = 0
                return false
            }
            fileReference = tmp.fileReference
            rawPath = tmp.rawPath
            fileName = tmp.fileName
            fileSize = tmp.fileSize
            isDir = tmp.isDir
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        return true
    }

    // seekOrigin: 0 = from start, 1 = from current offset, 2 = back from end; result is clamped to [0, fileSize]
    override fun seek(offset: Long, seekOrigin: Int): Long {
        when (seekOrigin) {
            0 -> currentOffset = offset
            1 -> currentOffset += offset
            // With fileSize 100, offset 30 gives 70 and offset -10 gives 110, clamped to 100; any
            // other origin only reclamps.
            2 -> currentOffset = fileSize - offset

        }
        if (currentOffset < 0) currentOffset = 0
        if (currentOffset > fileSize) currentOffset = fileSize

        return currentOffset
    }

    override fun setFileLength(newLength: Long): Boolean {
        return Ntfs.t(this, newLength)
    }

    fun tell(): Long = currentOffset

    suspend fun write(buf: ByteArray): Any {
        return withContext(Dispatchers.IO) {
            Ntfs.write(this@NtfsFile, buf)
        }
    }
}
