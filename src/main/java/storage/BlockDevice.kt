/*
 * Declares the byte-addressed device contract that every storage source implements and that the
 * partition view and file-system code consume. Offsets and sizes are in bytes, [blockSize] only
 * reports the sector size, and a return value other than the requested size signals failure.
 */
package storage

/**
 * A random-access device (USB stick, image file, partition). Offsets are bytes from the start of
 * the device; read and write are synchronous and thread-safe (native file-system code calls them
 * from its own threads) and return the count done: anything short of `size` is a failure.
 */
interface BlockDevice {
    /** Size in bytes. */
    val size: Long
    /** Sector size in bytes. */
    val blockSize: Int
    /**
     * Rounds down: a 1000-byte device with 512-byte sectors has 1 sector.
     */
    val sectorCount: Long get() = size / blockSize
    val isClosed: Boolean
    fun read(offset: Long, data: ByteArray, offsetInBuffer: Int, size: Int): Int
    /**
     * [random] defaults to false; implementations may ignore it.
     */
    fun write(offset: Long, data: ByteArray, offsetInBuffer: Int, size: Int, random: Boolean = false): Int
    fun close()
}
