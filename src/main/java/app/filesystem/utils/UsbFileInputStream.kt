/*
 * Adapts a UsbFile to java.io.InputStream by reading from a private position with pread, blocking
 * on the IO dispatcher, and stopping at fileSize.
 */
package app.filesystem.utils

import bravalor.UsbFile
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/** Reads a [UsbFile] from its start through pread; the mirror of [UsbFileOutputStream]. */
class UsbFileInputStream(private val file: UsbFile) : InputStream() {
  private var position = 0L

  /**
   * A closed file gets one reopen; if it is still closed the result is IOException, and a folder
   * is refused before that.
   */
  init {
    if (file.isDir)
      throw UnsupportedOperationException("UsbFileInputStream cannot be created on directory!")
    if (!file.isOpened)
      file.reopen()
    if (!file.isOpened)
      throw IOException("Can Not Open File")
  }

  override fun read(): Int {
    val b = ByteArray(1)
    // Masking turns the signed byte into 0..255 so that -1 stays reserved for end of stream.
    return if (read(b, 0, 1) == 1) b[0].toInt() and 0xff else -1
  }

  override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
    if (offset < 0 || length < 0 || offset + length > buffer.size) throw IndexOutOfBoundsException()
    // Clamps to the bytes left: with fileSize 10, position 8 and length 5, only 2 are read.
    val count = minOf(length.toLong(), file.fileSize - position).toInt()
    if (count <= 0) return if (length == 0) 0 else -1
    val result = runBlocking(Dispatchers.IO) { file.pread(position, buffer, offset, count) }
    if (result < 0) throw IOException("Error reading from file, pread returned $result")
    position += result
    return result
  }

  override fun available(): Int = minOf(Int.MAX_VALUE.toLong(), file.fileSize - position).toInt()

  override fun close() {
    file.close()
  }
}
