/*
 * Wraps a UsbFile in buffered streams of MIB bytes, constructing the underlying stream inside
 * withContext(Dispatchers.IO) so any blocking work in its constructor stays off the caller's
 * dispatcher.
 */
package app.filesystem.utils

import bravalor.UsbFile
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object UsbFileStreamFactory {
  // Streams use a 1 MiB buffer
  @JvmStatic
  suspend fun createBufferedInputStream(file: UsbFile): BufferedInputStream =
    withContext(Dispatchers.IO) { BufferedInputStream(UsbFileInputStream(file), MIB) }

  /**
   * The default append flag is used, so writes start at offset 0.
   */
  @JvmStatic
  suspend fun createBufferedOutputStream(file: UsbFile): BufferedOutputStream =
    withContext(Dispatchers.IO) { BufferedOutputStream(UsbFileOutputStream(file), MIB) }
}
