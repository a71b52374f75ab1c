/*
 * Gives a document-picker file a [BlockDevice] interface through one ParcelFileDescriptor and up
 * to two FileChannels over it, chosen by the letters of the mode. Reads and writes use positional
 * channel calls in a loop until the requested bytes are done or the channel stops. Short transfers
 * return the count done, and [close] releases both channels and the descriptor.
 */
package storage

import android.content.Context
import android.net.Uri
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

/**
 * A file picked through the document picker (a SAF [uri]) opened for random access in [mode] ("r"
 * or "rw") through a ParcelFileDescriptor, and used as a block device.
 */
class UriBlockDevice(context: Context, val uri: Uri, mode: String) : BlockDevice {
    /**
     * openFileDescriptor may return null; that becomes FileNotFoundException so construction never
     * leaves a device without a descriptor.
     */
    private val pfd = context.contentResolver.openFileDescriptor(uri, mode) ?: throw FileNotFoundException(uri.toString())
    /**
     * Both channels share one descriptor: mode "rw" gives a read and a write channel, "r" only the
     * read one.
     */
    private val readChannel: FileChannel? = if ('r' in mode) FileInputStream(pfd.fileDescriptor).channel else null
    private val writeChannel: FileChannel? = if ('w' in mode) FileOutputStream(pfd.fileDescriptor).channel else null

    val isReadChannelOpen: Boolean get() = readChannel?.isOpen == true
    val isWriteChannelOpen: Boolean get() = writeChannel?.isOpen == true

    /**
     * 0 once the channels are closed, which [BlockDeviceWriter.prepare] treats as unreadable.
     */
    override val size: Long get() = (readChannel ?: writeChannel)?.takeIf { it.isOpen }?.size() ?: 0L
    override val blockSize: Int = 512
    override val isClosed: Boolean get() = !isReadChannelOpen && !isWriteChannelOpen

    override fun read(offset: Long, data: ByteArray, offsetInBuffer: Int, size: Int): Int {
        val channel = readChannel ?: return -1
        val buffer = ByteBuffer.wrap(data, offsetInBuffer, size)
        while (buffer.hasRemaining()) {
            // The file position is offset plus the bytes read so far: with offsetInBuffer 10 and
            // 100 bytes already in, buffer.position() is 110, so reading continues at offset +
            // 100. Positional reads leave the channel's own position alone, so concurrent calls do
            // not move each other.
            if (channel.read(buffer, offset + buffer.position() - offsetInBuffer) <= 0) break
        }
        // At end of file the channel returns -1 and the loop stops, so the count is short and
        // callers see a failure.
        return size - buffer.remaining()
    }

    override fun write(offset: Long, data: ByteArray, offsetInBuffer: Int, size: Int, random: Boolean): Int {
        val channel = writeChannel ?: return -1
        val buffer = ByteBuffer.wrap(data, offsetInBuffer, size)
        while (buffer.hasRemaining()) {
            // Same position arithmetic as read; a write that makes no progress ends the loop with
            // a short count.
            if (channel.write(buffer, offset + buffer.position() - offsetInBuffer) <= 0) break
        }
        return size - buffer.remaining()
    }

    /**
     * Channels first, then the descriptor they were opened from.
     */
    override fun close() {
        readChannel?.close()
        writeChannel?.close()
        pfd.close()
    }
}

/** The picker's result type under its other name. */
typealias UriRandomAccess = UriBlockDevice
