/*
 * Exposes a window of a UriBlockDevice, starting at offset and spanning length bytes, as a
 * synchronized IInStream. position is relative to the window. Each read and seek adds offset,
 * seeks the device to that absolute point and limits access to end. Any exception is rethrown as
 * SevenZipException.
 */
package garvotor

import com.torbera.sevenzipjbinding.IInStream
import com.torbera.sevenzipjbinding.SevenZipException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import storage.UriBlockDevice
import java.io.IOException

class UriInStream(
    private val source: UriBlockDevice,
    private val offset: Long = 0,
    val length: Long = source.length() - offset
): IInStream {
    private var position: Long = 0
    private val end = offset + length
    @Synchronized
    override fun close() {
    }
    @Synchronized
    override fun read(data: ByteArray): Int {
        try {
            return runBlocking(Dispatchers.IO) {
                val absolutePos = offset + position
                if (absolutePos >= end) return@runBlocking 0

                source.seek(absolutePos)

                val maxToRead = end - absolutePos
                if (maxToRead <= 0) return@runBlocking 0

                // Caps the read at the window end. With 100 bytes left and a 4096-byte array,
                // toRead is 100.
                val toRead = minOf(data.size.toLong(), maxToRead).toInt()

                // Use a smaller buffer when fewer bytes remain than data can hold
                val readBuffer = if (toRead < data.size) ByteArray(toRead) else data

                // Read from source
                val bytesRead = if (readBuffer === data) {
                    source.read(data, 0, toRead)
                } else {
                    // Bytes read into the smaller buffer are copied to the start of data.
                    source.read(readBuffer).also {
                        if (it > 0) {
                            // Copy to original buffer
                            readBuffer.copyInto(data, 0, 0, it)
                        }
                    }
                }

                if (bytesRead > 0) {
                    position += bytesRead
                }

                // A negative device result is reported as 0, so the caller sees zero bytes and
                // position stays put.
                if (bytesRead > 0) bytesRead else 0
            }
        } catch (e: Exception) {
            throw SevenZipException("Error reading random access file", e)
        }
    }

    @Synchronized
    override fun seek(pos: Long, origin: Int): Long {
        try {
            when (origin) {
                0 -> position = pos // start
                1 -> position += pos // current
                // Origins 0, 1 and 2 mean start, current and end. End is measured from length, the
                // window size, not from the device size.
                2 -> position = length + pos // end
                else -> throw RuntimeException("Seek: unknown origin: $origin")
            }

            // Keeps position within 0..length. For example, seeking to -5 gives 0, and seeking to
            // length+10 gives length.
            position = position.coerceIn(0, length)

            val absolutePos = offset + position
            if (absolutePos > end) {
                throw IOException("Seek position ($absolutePos) exceeds end of stream ($end)")
            }

            source.seek(absolutePos)
            return position
        } catch (e: Exception) {
            throw SevenZipException("Error while seek operation", e)
        }
    }

}
