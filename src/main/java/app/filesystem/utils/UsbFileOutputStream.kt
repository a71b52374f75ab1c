/*
 * Adapts a UsbFile to java.io.OutputStream, writing at a byte offset that the stream tracks
 * itself. The constructor opens the file if needed and starts at zero, or at the current file size
 * when appending. Each write blocks the caller while pwrite runs on the IO dispatcher, advances
 * the offset only after a full write, and otherwise throws. close closes the file and resets the
 * offset to zero, and flush does nothing. An interrupt is rethrown as InterruptedIOException after
 * the thread's interrupt flag is set again.
 */
package app.filesystem.utils

import bravalor.UsbFile
import java.io.IOException
import java.io.InterruptedIOException
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class UsbFileOutputStream @JvmOverloads constructor(
  file: UsbFile,
  append: Boolean = false
) : OutputStream() {
  private val file: UsbFile
  private var position: Long
  private var closed = true

  init {
    this.file = file
    if (file.isDir)
      throw UnsupportedOperationException("UsbFileOutputStream cannot be created on directory!")
    if (!file.isOpened)
      file.reopen()
    if (!file.isOpened)
      throw IOException("Can Not Open File")
    // With append true on a 500-byte file, the first write lands at offset 500 and does not
    // overwrite existing data.
    position = if (append) file.fileSize else 0
    closed = false
  }

  override fun close() {
    try {
      runBlocking { withContext(Dispatchers.IO) { file.close() } }
      closed = true
      position = 0
    } catch (e: InterruptedException) {
      Thread.currentThread().interrupt()
      throw InterruptedIOException("Close interrupted").initCause(e)
    }
  }

  override fun flush() {}

  @Throws(IOException::class)
  override fun write(b: Int) {
    // An open stream whose file was closed elsewhere reopens it here; a closed stream skips the
    // reopen and fails on the next check.
    if (!file.isOpened && !closed) file.reopen()
    if (closed) throw IOException("Stream is closed")
    try {
      runBlocking {
        withContext(Dispatchers.IO) {
          val buffer = byteArrayOf(b.toByte())
          val result = file.pwrite(position, buffer)
          // pwrite has retried already, so anything but the one byte written is a failure.
          if (result == 1) {
            position += result
          } else {
            throw IOException("Error writing to file, pwrite returned $result")
          }
        }
      }
    } catch (e: InterruptedException) {
      Thread.currentThread().interrupt()
      throw InterruptedIOException("Write interrupted").initCause(e)
    }
  }

  @Throws(IOException::class)
  override fun write(buffer: ByteArray) {
    write(buffer, 0, buffer.size)
  }

  @Throws(IOException::class)
  override fun write(buffer: ByteArray, offset: Int, length: Int) {
    if (!file.isOpened && !closed) file.reopen()
    if (closed) throw IOException("Stream is closed")
    // For example, offset 8 and length 4 on a 10-byte buffer is rejected, because 12 is greater
    // than 10.
    if (offset < 0 || length < 0 || offset + length > buffer.size) throw IndexOutOfBoundsException()
    // An empty range returns before any file access, so the offset does not change.
    if (length == 0) return
    try {
      runBlocking {
        withContext(Dispatchers.IO) {
          // Only copy when the requested range is not the whole buffer
          val slice = if (offset == 0 && length == buffer.size) buffer
          else buffer.copyOfRange(offset, offset + length)
          val result = file.pwrite(position, slice)
          // A short write is a failure too: pwrite has retried already.
          if (result == slice.size) {
            position += result.toLong()
          } else {
            throw IOException("Error writing to file, pwrite returned $result")
          }
        }
      }
    } catch (e: InterruptedException) {
      Thread.currentThread().interrupt()
      throw InterruptedIOException("Write interrupted").initCause(e)
    }
  }

  companion object {
    const val TAG = "UsbFileOutputStream"
  }
}
