/*
 * Maps a byte range of another device so that offset 0 is the range's start, which lets a file
 * system open one partition of a disk. Every request is checked against the partition's own length
 * and then shifted by [offset]; the sector size and the closed state come from the parent.
 */
package storage

/** The [length] bytes of [parent] from byte [offset] on (one partition) as a block device. */
class PartitionBlockDevice(val parent: BlockDevice, val offset: Long, length: Long) : BlockDevice {
    override val size: Long = length
    override val blockSize: Int get() = parent.blockSize
    override val isClosed: Boolean get() = parent.isClosed

    /**
     * `this.offset` is the partition start and `offset` the caller's position: with a partition at
     * 1 MiB, a read at 0 goes to parent byte 1048576. A range that ends past [size] fails without
     * touching the parent.
     */
    override fun read(offset: Long, data: ByteArray, offsetInBuffer: Int, size: Int): Int =
        if (offset < 0 || offset + size > this.size) -1 else parent.read(this.offset + offset, data, offsetInBuffer, size)

    override fun write(offset: Long, data: ByteArray, offsetInBuffer: Int, size: Int, random: Boolean): Int =
        if (offset < 0 || offset + size > this.size) -1 else parent.write(this.offset + offset, data, offsetInBuffer, size, random)

    /** The partition is a view: its device stays open. */
    override fun close() {}
}
