/*
 * Declares the per-file operations each backend's file type provides; BravaLor's copy code writes
 * with pwrite at explicit offsets, and UsbFileInputStream uses pread, fileSize, isOpened and
 * reopen.
 */
package bravalor

/**
 * A file or directory on a mounted file system ([FatFile], `ExtFile`, `NtfsFile`). Paths are
 * absolute and normalized ("/a/b"); [fileReference] is the native handle, 0 when closed. pread and
 * pwrite take byte offsets in the file and return the count done or -1.
 */
abstract class UsbFile {
    abstract var fileName: String
    abstract var fileSize: Long
    abstract var isDir: Boolean
    abstract var dateModified: Long
    abstract var fileReference: Long
    abstract var currentOffset: Long
    abstract val path: String
    abstract val parentFile: UsbFile?
    abstract val isOpened: Boolean

    abstract suspend fun open(): Boolean
    /**
     * By default the whole buffer from index 0 is used.
     */
    abstract suspend fun pread(offset: Long, buffer: ByteArray, bufferOffset: Int = 0, length: Int = buffer.size): Int
    abstract suspend fun pwrite(offset: Long, buffer: ByteArray, bufferOffset: Int = 0, length: Int = buffer.size): Int
    abstract suspend fun read(buffer: ByteArray): Int
    abstract suspend fun write(buffer: ByteArray): Int
    abstract fun close(keepOffset: Boolean = false)
    /**
     * Returns whether the file could be opened again; UsbFileInputStream checks isOpened
     * afterwards instead of this value.
     */
    abstract fun reopen(): Boolean
    abstract fun seek(offset: Long, whence: Int): Long
    abstract fun tell(): Long
    abstract fun setFileLength(length: Long): Boolean
}
