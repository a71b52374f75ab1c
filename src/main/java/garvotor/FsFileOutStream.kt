/*
 * Adapts a UsbFile to the archive library's IOutStream. It writes with positional pwrite at a
 * tracked offset, and seek replaces that offset with the position the file returns.
 */
package garvotor

import com.torbera.sevenzipjbinding.IOutStream
import bravalor.UsbFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

class FsFileOutStream(private val file: UsbFile): IOutStream {
    private var position = 0L
    override fun seek(offset: Long, whence: Int): Long {
        position = file.seek(offset, whence)
        return position
    }
    /**
     * Assigns the file length directly and does not move position, so later writes still target
     * the previously tracked offset.
     */
    override fun setSize(size: Long) {
        file.length = size
    }
    override fun write(data: ByteArray?): Int {
        if (data == null) return 0
        // Writes at the current position. A count of 0 or -1 leaves position as it was, so the
        // next write targets the same offset.
        val length = runBlocking(Dispatchers.IO) {
            file.pwrite(position, data)
        }
        if (length > 0) {
            position += length
        }
        return if (length == data.size) {
            length
        } else if (length == -1) {
            -1
        } else {
            length
        }
    }
}
