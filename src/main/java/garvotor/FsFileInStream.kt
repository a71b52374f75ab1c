/*
 * Adapts a UsbFile to the archive library's IInStream. Reads use positional pread at a locally
 * tracked offset, and seek replaces that offset with whatever position the file's own seek
 * returns.
 */
package garvotor

import com.torbera.sevenzipjbinding.IInStream
import bravalor.UsbFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

class FsFileInStream(private val file: UsbFile): IInStream {
    private var position = 0L
    override fun close() {
       file.close()
    }
    override fun read(data: ByteArray?): Int {
       if (data == null) return 0
       // runBlocking bridges the blocking read call to pread. Position advances only on a positive
       // count, so a result of 0 or -1 leaves the offset unchanged.
       val length = runBlocking(Dispatchers.IO) {
            file.pread(position, data)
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

    override fun seek(
            offset: Long,
            whence: Int
    ): Long {
        position = file.seek(offset, whence)
        return position
    }
}
