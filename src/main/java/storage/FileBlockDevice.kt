/*
 * Exposes a local file as a [BlockDevice] through one RandomAccessFile. The size is fixed when the
 * object is built, and reads and writes outside it are refused rather than growing the file. All
 * access is synchronized, so seeks and transfers from different threads never interleave on the
 * shared file pointer.
 */
package storage

import java.io.File
import java.io.RandomAccessFile

/** A disk image file on the phone as a block device (read-write when the file can be written). */
class FileBlockDevice(val file: File, override val blockSize: Int = 512) : BlockDevice {
    /**
     * Opened read-only when the file is not writable; a write on such a device then throws from
     * RandomAccessFile.
     */
    private var raf: RandomAccessFile? = RandomAccessFile(file, if (file.canWrite()) "rw" else "r")
    /**
     * Captured once at construction; the bounds checks below keep the file from growing past it.
     */
    override val size: Long = raf!!.length()
    override val isClosed: Boolean get() = raf == null

    fun isReady(): Boolean = !isClosed

    /**
     * Synchronized because seek and read share the file pointer, so another thread's seek between
     * them would move this read.
     */
    @Synchronized
    override fun read(offset: Long, data: ByteArray, offsetInBuffer: Int, size: Int): Int {
        val f = raf ?: return -1
        // Requests that reach past the end are refused whole with -1, so readFully below always
        // has the bytes it needs.
        if (offset < 0 || offset + size > this.size) return -1
        f.seek(offset)
        f.readFully(data, offsetInBuffer, size)
        return size
    }

    @Synchronized
    override fun write(offset: Long, data: ByteArray, offsetInBuffer: Int, size: Int, random: Boolean): Int {
        val f = raf ?: return -1
        if (offset < 0 || offset + size > this.size) return -1
        f.seek(offset)
        f.write(data, offsetInBuffer, size)
        return size
    }

    @Synchronized
    override fun close() {
        // Afterwards raf is null, so read and write return -1 and [isClosed] is true; closing
        // again does nothing.
        raf?.close()
        raf = null
    }
}
