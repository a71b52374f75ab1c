/*
 * Streams one entry of an ISO image, chosen by index, out of the archive reader returned by
 * GarvoTor.getArchiveReader() into one of four targets: a block device, an output stream, a
 * UsbFile or a byte array. Each extractTo* method follows the same path. It delegates to a parent
 * when one is set and skips skipped or empty entries. Otherwise it feeds every chunk from
 * extractSlow through a writeChunkTo* callback into a growable staging buffer, and drains that
 * buffer with the matching flushTo* helper once it holds at least 1 MiB, then once more after
 * extraction ends. Before each chunk, beforeChunk applies cancellation and pause, and the flush
 * helpers retry failed writes and report progress to the optional AppContextHolder.
 */
package garvotor

import com.torbera.sevenzipjbinding.ISequentialOutStream
import app.resources.OperationCanceledException
import bravalor.UsbFile
import java.io.BufferedOutputStream
import java.io.IOException
import java.io.OutputStream
import kotlin.jvm.internal.Ref
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import pd.y0_2
import storage.BlockDevice

/**
 * The primary constructor takes the reader, the archive item index and the size used by
 * extraction. The offset and inIsoPath values are stored but not read by any method here.
 */
class IsoFile(
    garvoTor: GarvoTor,
    var index: Int,
    var inIsoPath: String,
    resolvedPath: String,
    var size: Long,
    var offset: Long,
    var skipped: Boolean
) {

    /**
     * When set, every extractTo* call is forwarded to this IsoFile instead, so this entry's own
     * index, size and skipped flag are ignored.
     */
    var parent: IsoFile? = null
    /**
     * The source of the archive reader; only extractToDevice can replace it before extracting.
     */
    var reader: GarvoTor = garvoTor
    var path: String = resolvedPath

    /**
     * Builds an entry with a fresh GarvoTor, empty paths and offset -1, so name is the empty
     * string.
     */
    constructor(size: Long, skipped: Boolean, index: Int) : this(
        garvoTor = GarvoTor(),
        index = index,
        inIsoPath = "",
        resolvedPath = "",
        size = size,
        offset = -1L,
        skipped = skipped
    )

    /**
     * Takes the text after the last slash, so "boot/grub/grub.cfg" gives "grub.cfg", and a path
     * with no slash is returned whole.
     */
    val name: String
        get() = path.substringAfterLast("/")

    /**
     * Extracts this file to a block device
     * @param device The device to write extracted data to
     * @param deviceOffset Offset on the device where the file starts
     * @param reader Optional ISO reader
     * @param isPaused Optional pause check
     * @param isCancelled Optional cancellation check
     */
    suspend fun extractToDevice(
        device: BlockDevice,
        deviceOffset: Long,
        reader: GarvoTor? = null,
        isPaused: () -> Boolean = { false },
        isCancelled: () -> Boolean = { false },
        callback: AppContextHolder? = null
    ) {
        withContext(y0_2.c()) {
            // Delegation happens before the reader swap and the skip check, so those apply to the
            // parent's state, not this entry's.
            parent?.let { parentIso ->
                parentIso.extractToDevice(device, deviceOffset, reader, isPaused, isCancelled, callback)
                return@withContext
            }

            // The reader passed in replaces the stored one for this and later extractions; a null
            // argument keeps the current reader.
            this@IsoFile.reader = reader ?: this@IsoFile.reader

            // Skipped or zero-length entries write nothing, and the callback gets neither onSize
            // nor onDone.
            if (skipped || size == 0L) return@withContext

            try {
                callback?.onSize(size)

                // The Ref boxes let the extraction lambda and the flush helpers share and update
                // the write position, the fill level and the buffer array itself, which
                // appendToBuffer may replace with a larger one.
                val fileOffset = Ref.LongRef()
                val buffer = Ref.ObjectRef<ByteArray>().apply { element = ByteArray(2 * 1024 * 1024) }  // 2MB buffer
                val bufferPos = Ref.IntRef()

                val archiveReader = this@IsoFile.reader.getArchiveReader()
                val item = archiveReader?.simpleInterface?.getArchiveItem(index)

                // If the archive reader or the item is null, nothing is extracted, and the code
                // goes on to onDone with zero bytes written.
                item?.extractSlow(ISequentialOutStream { data ->
                    writeChunkToDevice(
                        isPaused,
                        isCancelled,
                        device,
                        deviceOffset,
                        buffer,
                        bufferPos,
                        fileOffset,
                        callback,
                        data
                    )
                })

                // Data under the 1 MiB flush threshold that is still staged when extraction ends
                // is written here.
                if (bufferPos.element > 0) {
                    flushToDevice(device, deviceOffset, fileOffset, buffer, bufferPos, callback)
                }

                callback?.onDone()
            } catch (e: Exception) {
                // Cancellation thrown inside the write callback may reach here wrapped in another
                // exception type, so isCancelled() is checked again before it is rethrown as
                // OperationCanceledException.
                if (e is OperationCanceledException || isCancelled()) {
                    throw OperationCanceledException()
                }
                // Any other failure becomes a plain Exception whose message carries only the file
                // name.
                throw Exception("Failed to extract file: ${name}")
            }
        }
    }

    /**
     * Extracts this file to an output stream
     * @param outputStream The stream to write extracted data to
     * @param isPaused Optional pause check
     * @param isCancelled Optional cancellation check
     */
    suspend fun extractToStream(
        outputStream: OutputStream,
        isPaused: () -> Boolean = { false },
        isCancelled: () -> Boolean = { false },
        callback: AppContextHolder? = null
    ) {
        withContext(y0_2.c()) {
            // Unlike extractToDevice, this forwards no reader to the parent.
            if (parent != null) {
                parent?.extractToStream(outputStream, isPaused, isCancelled, callback)
                return@withContext
            }

            if (skipped || size == 0L) return@withContext

            try {
                callback?.onSize(size)

                val fileOffset = Ref.LongRef()
                val buffer = Ref.ObjectRef<ByteArray>().apply { element = ByteArray(2 * 1024 * 1024) }  // 2MB buffer
                val bufferPos = Ref.IntRef()
                // Flushed chunks go into this 1 MiB BufferedOutputStream, so bytes reported
                // through onWritten may still be held in memory until the flush at the end.
                val bufferedStream = BufferedOutputStream(outputStream, 1 * 1024 * 1024) // 1MB buffer

                val archiveReader = reader.getArchiveReader()
                val item = archiveReader?.simpleInterface?.getArchiveItem(index)

                item?.extractSlow(ISequentialOutStream { data ->
                    writeChunkToStream(
                        isPaused,
                        isCancelled,
                        bufferedStream,
                        buffer,
                        bufferPos,
                        fileOffset,
                        callback,
                        data
                    )
                })

                if (bufferPos.element > 0) {
                    flushToStream(bufferedStream, buffer, bufferPos, fileOffset, callback)
                }

                // Pushes out whatever BufferedOutputStream still holds. It runs only on success,
                // and the caller still owns outputStream, which is not closed.
                bufferedStream.flush()
                callback?.onDone()
            } catch (e: Exception) {
                    if (e is OperationCanceledException || isCancelled()) {
                        throw OperationCanceledException()
                    }
                    throw Exception("Failed to extract file: ${name}")
                }
        }
    }


    /**
     * Extracts this file to another file
     * @param destFile The file to write extracted data to
     * @param isPaused Optional pause check
     * @param isCancelled Optional cancellation check
     */
    suspend fun extractToFile (
        destFile: UsbFile,
        isPaused: () -> Boolean = { false },
        isCancelled: () -> Boolean = { false },
        callback: AppContextHolder? = null
    ) {
        withContext(y0_2.c()) {
            parent?.let { parentIso ->
                parentIso.extractToFile(destFile, isPaused, isCancelled, callback)
                return@withContext
            }

            if (skipped || size == 0L) return@withContext

            try {
                callback?.onSize(size)

                val fileOffset = Ref.LongRef()
                val buffer = Ref.ObjectRef<ByteArray>().apply { element = ByteArray(2 * 1024 * 1024) }  // 2MB buffer
                val bufferPos = Ref.IntRef()

                // The stored reader is used as is; this method has no parameter to replace it.
                val archiveReader = reader.getArchiveReader()
                val item = archiveReader?.simpleInterface?.getArchiveItem(index)

                item?.extractSlow(ISequentialOutStream { data ->
                    writeChunkToFile(isPaused, isCancelled, destFile, buffer, bufferPos, fileOffset, callback, data)
                })

                if (bufferPos.element > 0) {
                    flushToFile(destFile, fileOffset, buffer, bufferPos, callback)
                }
                callback?.onDone()
            } catch (e: Exception) {
                if (e is OperationCanceledException || isCancelled()) {
                    throw OperationCanceledException()
                }
                throw Exception("Failed to extract file: ${name}")
            }
        }
    }

    /**
     * Extracts this file into a byte array
     * @param destArray The array to copy extracted data into
     * @param isPaused Optional pause check
     * @param isCancelled Optional cancellation check
     */
    suspend fun extractToArray (
        destArray: ByteArray,
        isPaused: () -> Boolean = { false },
        isCancelled: () -> Boolean = { false }
    ) {
        withContext(y0_2.c()) {
            parent?.let { parentIso ->
                parentIso.extractToArray(destArray, isPaused, isCancelled)
                return@withContext
            }

            if (skipped || size == 0L) return@withContext

            try {
                val buffer = Ref.ObjectRef<ByteArray>().apply { element = ByteArray(2 * 1024 * 1024) }  // 2MB buffer
                val bufferPos = Ref.IntRef()
                // The position in destArray is an Int, so the extracted bytes must fit in one
                // array. flushToArray checks this against destArray.size.
                val destOffset = Ref.IntRef()

                val archiveReader = reader.getArchiveReader()
                val item = archiveReader?.simpleInterface?.getArchiveItem(index)

                // No callback is taken here, so no progress is reported for array extraction.
                item?.extractSlow(ISequentialOutStream { data ->
                    writeChunkToArray(isPaused, isCancelled, destArray, buffer, bufferPos, destOffset, data)
                })

                if (bufferPos.element > 0) {
                    flushToArray(destArray, buffer, bufferPos, destOffset)
                }
            } catch (e: Exception) {
                if (e is OperationCanceledException || isCancelled()) {
                    throw OperationCanceledException()
                }
                throw Exception("Failed to extract file: ${name}")
            }
        }
    }

    // Throws on cancellation and blocks the extractor thread while paused
    private fun beforeChunk(isPaused: () -> Boolean, isCancelled: () -> Boolean) {
        if (isCancelled()) throw OperationCanceledException()
        // The extractSlow callback is not a suspend function, so waiting happens inside
        // runBlocking. The pause state is polled every 200 ms, and cancellation is not checked
        // again until the next chunk.
        if (isPaused()) runBlocking(y0_2.c()) {
            while (isPaused()) {
                delay(200.milliseconds)
            }
        }
    }

    /**
     * Copies data after the current fill level and grows the array when the chunk does not fit.
     * For example, a 2,097,152-byte buffer filled to 1,000,000 that receives 1,200,000 bytes has
     * only 1,097,152 bytes free, so it is replaced by an array of max(3,297,152, 4,194,304) =
     * 4,194,304 bytes.
     */
    private fun appendToBuffer(
        buffer: Ref.ObjectRef<ByteArray>,
        bufferPos: Ref.IntRef,
        data: ByteArray
    ) {
        val buf = buffer.element!!
        if (buf.size - bufferPos.element < data.size) {
            val newBuf = ByteArray((buf.size + data.size).coerceAtLeast(buf.size * 2))
            // Only the filled prefix is carried over to the new array.
            System.arraycopy(buf, 0, newBuf, 0, bufferPos.element)
            buffer.element = newBuf
        }
        System.arraycopy(data, 0, buffer.element!!, bufferPos.element, data.size)
        bufferPos.element += data.size
    }

    private fun writeChunkToDevice(
        isPaused: () -> Boolean, isCancelled: () -> Boolean,
        device: BlockDevice, deviceOffset: Long, buffer: Ref.ObjectRef<ByteArray>,
        bufferPos: Ref.IntRef, fileOffset: Ref.LongRef, callback: AppContextHolder?, data: ByteArray
    ): Int {
        beforeChunk(isPaused, isCancelled)
        appendToBuffer(buffer, bufferPos, data)
        // With the 2 MiB starting buffer, a flush at 1 MiB means any chunk of at most 1 MiB fits
        // without growth. The fill level is below 1,048,576 before the append, so the total stays
        // below 2,097,152.
        if (bufferPos.element >= 1024 * 1024) {
            // flushToDevice suspends for its retry delays, so it is run with runBlocking on the
            // extractor thread. This blocks extraction until the write finishes.
            runBlocking {
                flushToDevice(device, deviceOffset, fileOffset, buffer, bufferPos, callback)
            }
        }
        // Returning the full chunk length tells the extractor the whole chunk was taken.
        return data.size
    }

    private fun writeChunkToStream(
        isPaused: () -> Boolean, isCancelled: () -> Boolean,
        stream: BufferedOutputStream, buffer: Ref.ObjectRef<ByteArray>,
        bufferPos: Ref.IntRef, fileOffset: Ref.LongRef, callback: AppContextHolder?, data: ByteArray
    ): Int {
        beforeChunk(isPaused, isCancelled)
        appendToBuffer(buffer, bufferPos, data)
        if (bufferPos.element >= 1024 * 1024) {
            flushToStream(stream, buffer, bufferPos, fileOffset, callback)
        }
        return data.size
    }

    private fun writeChunkToFile(
        isPaused: () -> Boolean, isCancelled: () -> Boolean,
        destFile: UsbFile, buffer: Ref.ObjectRef<ByteArray>,
        bufferPos: Ref.IntRef, fileOffset: Ref.LongRef, callback: AppContextHolder?, data: ByteArray
    ): Int {
        beforeChunk(isPaused, isCancelled)
        appendToBuffer(buffer, bufferPos, data)
        if (bufferPos.element >= 1024 * 1024) {
            runBlocking(y0_2.c()) {
                flushToFile(destFile, fileOffset, buffer, bufferPos, callback)
            }
        }
        return data.size
    }

    private fun writeChunkToArray(
        isPaused: () -> Boolean, isCancelled: () -> Boolean,
        destArray: ByteArray, buffer: Ref.ObjectRef<ByteArray>,
        bufferPos: Ref.IntRef, destOffset: Ref.IntRef, data: ByteArray
    ): Int {
        beforeChunk(isPaused, isCancelled)
        appendToBuffer(buffer, bufferPos, data)
        if (bufferPos.element >= 1024 * 1024) {
            flushToArray(destArray, buffer, bufferPos, destOffset)
        }
        return data.size
    }

    private suspend fun flushToDevice(
        device: BlockDevice, deviceOffset: Long, fileOffset: Ref.LongRef,
        buffer: Ref.ObjectRef<ByteArray>, bufferPos: Ref.IntRef, callback: AppContextHolder?
    ) {
        // Device writes land at deviceOffset plus the bytes already written. For example, with
        // deviceOffset 4096, the second 1,048,576-byte flush goes to 1,052,672.
        if (bufferPos.element <= 0) return
        var retryCount = 0
        var written = -1
        var success = false
        // Up to 3 attempts, waiting 100 ms between them
        while (retryCount < 3 && !success) {
            try {
                written = device.pwrite(deviceOffset + fileOffset.element, buffer.element!!, 0, bufferPos.element)
                // A negative or short result counts as a failed attempt, and the same whole buffer
                // is written again at the same offset.
                if (written >= 0 && written == bufferPos.element) {
                    success = true
                } else if (++retryCount < 3) {
                    delay(100.milliseconds)
                }
            } catch (e: Exception) {
                // A third exception ends the retries, and the last exception is attached as the
                // cause.
                if (++retryCount >= 3) {
                    throw IOException("Failed to write to block device after 3 attempts", e)
                }
                delay(100.milliseconds)
            }
        }
        // These checks are reached only when all three attempts returned a negative or short count
        // without throwing.
        if (written < 0) throw IOException("Error writing to block device after $retryCount retries")
        if (written != bufferPos.element) throw IOException(
            "Incomplete write after $retryCount retries: expected ${bufferPos.element} bytes, wrote $written bytes"
        )
        // The offset advances only after a complete write, so a retry never skips data.
        fileOffset.element += written.toLong()
        // onWritten receives the running total of bytes written for this entry, not the size of
        // this chunk.
        if (callback != null) callback.onWritten(fileOffset.element)
        // Resetting the fill level lets the same array, possibly grown, be refilled from the
        // start.
        bufferPos.element = 0
    }

    private suspend fun flushToFile(
        destFile: UsbFile, fileOffset: Ref.LongRef,
        buffer: Ref.ObjectRef<ByteArray>, bufferPos: Ref.IntRef, callback: AppContextHolder?
    ) {
        if (bufferPos.element <= 0) return
        var retryCount = 0
        var written = -1
        var success = false
        // Up to 3 attempts, waiting 100 ms between them; the last failure is rethrown as is
        while (retryCount < 3 && !success) {
            try {
                // The write position is the running total alone, so data starts at offset 0 of
                // destFile.
                written = destFile.pwrite(fileOffset.element, buffer.element!!, 0, bufferPos.element)
                if (written >= 0 && written == bufferPos.element) {
                    success = true
                } else if (++retryCount < 3) {
                    delay(100.milliseconds)
                }
            } catch (e: Exception) {
                if (++retryCount >= 3) {
                    throw e
                }
                delay(100.milliseconds)
            }
        }
        if (written < 0) throw IOException("Error writing to file after $retryCount retries")
        if (written != bufferPos.element) throw IOException(
            "Incomplete write after $retryCount retries: expected ${bufferPos.element} bytes, wrote $written bytes"
        )
        // The same accounting as flushToDevice: the total advances and is reported, and the buffer
        // is then reused from position 0.
        fileOffset.element += written.toLong()
        if (callback != null) callback.onWritten(fileOffset.element)
        bufferPos.element = 0
    }

    private fun flushToStream(
        stream: BufferedOutputStream, buffer: Ref.ObjectRef<ByteArray>,
        bufferPos: Ref.IntRef, fileOffset: Ref.LongRef, callback: AppContextHolder?
    ) {
        // The whole buffer is written again on each retry. BufferedOutputStream.write either takes
        // the full range or throws, so there is no short-count case.
        if (bufferPos.element <= 0) return
        var attempts = 0
        while (true) {
            try {
                stream.write(buffer.element!!, 0, bufferPos.element)
                break
            } catch (e: Exception) {
                attempts++
                if (attempts >= 3) {
                    throw IOException("Failed to write to output stream after 3 attempts", e)
                }
                // A blocking wait is used because this helper is not suspending.
                runBlocking { delay(100.milliseconds) }
            }
        }
        // The count is bytes handed to the BufferedOutputStream, which matches size only once the
        // final flush has succeeded.
        fileOffset.element += bufferPos.element
        if (callback != null) callback.onWritten(fileOffset.element)
        bufferPos.element = 0
    }

    private fun flushToArray(
        destArray: ByteArray, buffer: Ref.ObjectRef<ByteArray>,
        bufferPos: Ref.IntRef, destOffset: Ref.IntRef
    ) {
        if (bufferPos.element <= 0) return
        // Fails before copying if the staged bytes would run past the end of destArray. For
        // example, a 3,000,000-byte array at offset 2,097,152 cannot take 1,048,576 more bytes,
        // since that needs 3,145,728.
        if (destOffset.element + bufferPos.element > destArray.size) {
            throw IOException("Output array too small: needed at least ${destOffset.element + bufferPos.element} bytes")
        }
        var attempts = 0
        while (true) {
            try {
                System.arraycopy(buffer.element!!, 0, destArray, destOffset.element, bufferPos.element)
                break
            } catch (e: Exception) {
                attempts++
                if (attempts >= 3) {
                    throw IOException("Failed to copy data to array after 3 attempts", e)
                }
                runBlocking { delay(50.milliseconds) }
            }
        }
        // The bounds check above means destOffset never exceeds destArray.size.
        destOffset.element += bufferPos.element
        bufferPos.element = 0
    }
}
