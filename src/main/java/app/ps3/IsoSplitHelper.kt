/*
 * Splits an ISO read through a UriBlockDevice into numbered chunk files inside a document-tree
 * directory. splitIso drives the loop. It reads at most 128 KiB at a time through readFully,
 * writes each block to the current chunk's output stream, and calls replaceSplitFile to begin the
 * next file, named base.0, base.1 and so on, once a chunk reaches the size cap. While the
 * application is paused it waits, progress callbacks are throttled, and cancellation leaves as an
 * exception rather than as a failure result.
 */
package app.ps3

import androidx.documentfile.provider.DocumentFile
import com.torbera.commons.MyApplication
import com.torbera.commons.R
import com.torbera.commons.Utils
import app.resources.OperationCanceledException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import storage.UriBlockDevice
import kotlin.time.Duration.Companion.milliseconds

object IsoSplitHelper {

    /**
     * Any existing file with the same name is deleted before an empty one is created; the result
     * is null when creation fails.
     */
    fun replaceSplitFile(dstDir: DocumentFile, title: String, idx: Int): DocumentFile? {
        var name = "$title.$idx"
        var dstFile = dstDir.findFile(name)
        if (dstFile != null) dstFile.delete()
        dstFile = dstDir.createFile("application/octet-stream", name)
        return dstFile
    }

    /**
     * Returns the number of bytes actually read, which is below want only when a read returns zero
     * or less.
     */
    internal fun readFully(iso: UriBlockDevice, off: Long, buffer: ByteArray, want: Int): Int {
        // Prevent concurrent seek+read on the shared UriBlockDevice to avoid cross-thread position conflicts
        synchronized(iso) {
            iso.seek(off)
            var done = 0
            while (done < want) {
                val read = iso.read(buffer, done, want - done)
                if (read <= 0) {
                    break
                }
                done += read
            }
            return done
        }
    }

    internal suspend fun splitIso(
        src: UriBlockDevice,
        tgtDir: DocumentFile,
        onProgress: (progress: Long, total: Long) -> Unit = { _, _ -> },
        isCancelled: () -> Boolean = { false },
    ): Ps3OperationResult = withContext(Dispatchers.IO) {
        val isoSize = src.length()
        if (isoSize < 0) return@withContext Ps3OperationResult(false, "Invalid ISO size")

        // No chunk holds more than this many bytes, which is slightly under 4 GiB (4294967296).
        val splitMax = 4294901760L
        val baseName = src.fileName.substringAfterLast('/').substringAfterLast('\\')
        // Only the exact suffixes ".iso" and ".ISO" pass, so a mixed-case name such as "game.Iso"
        // is rejected.
        if (!baseName.endsWith(".iso") && !baseName.endsWith(".ISO"))
            return@withContext Ps3OperationResult(false, "Input must be .iso")

        var chunkIndex = 0
        var bytesInCurrentChunk = 0L
        val buf = ByteArray(128 * 1024)
        var lastProgressTime = 0L

        var chunkDoc = replaceSplitFile(tgtDir, baseName, chunkIndex)
            ?: return@withContext Ps3OperationResult(false, "Cannot create split file")
        val resolver = MyApplication.getApplication().contentResolver
        var chunkStream = resolver.openOutputStream(chunkDoc.uri)
            ?: return@withContext Ps3OperationResult(false, "Cannot open output stream")

        var srcOffset = 0L
        try {
            while (srcOffset < isoSize) {
                if (isCancelled()) throw OperationCanceledException()

                // Wait while the application is paused
                while (MyApplication.getApplication().paused) {
                    delay(100.milliseconds)
                }

                // The block is capped by the buffer size, the bytes left in the ISO and the room
                // left in the chunk. For example, with 65536 bytes of room the read shrinks to
                // 65536, so the chunk ends exactly at splitMax.
                val remaining = minOf(buf.size.toLong(), isoSize - srcOffset, splitMax - bytesInCurrentChunk).toInt()
                if (remaining > 0) {
                    val read = readFully(src, srcOffset, buf, remaining)
                    // A read that yields no bytes ends the copy loop.
                    if (read <= 0) break
                    chunkStream.write(buf, 0, read)
                    bytesInCurrentChunk += read
                    srcOffset += read
                }

                // Throttle progress callbacks to at most one every 500 ms
                val now = System.currentTimeMillis()
                if (now - lastProgressTime >= 500L) {
                    lastProgressTime = now
                    onProgress(srcOffset, isoSize)
                }

                // The rollover happens only while data remains, so an ISO whose size is an exact
                // multiple of splitMax does not get an empty trailing chunk.
                if (bytesInCurrentChunk >= splitMax && srcOffset < isoSize) {
                    chunkStream.flush()
                    chunkStream.close()
                    chunkIndex++
                    chunkDoc = replaceSplitFile(tgtDir, baseName, chunkIndex)
                        ?: return@withContext Ps3OperationResult(false, "Cannot create split file")
                    chunkStream = resolver.openOutputStream(chunkDoc.uri)
                        ?: return@withContext Ps3OperationResult(false, "Cannot open output stream")
                    bytesInCurrentChunk = 0L
                }
            }
            chunkStream.flush()
            // Final 100% progress update
            lastProgressTime = System.currentTimeMillis()
            onProgress(isoSize, isoSize)
        } catch (e: Exception) {
            // Cancellation reaches the caller as an exception, while any other exception becomes a
            // failure result carrying its message or a generic error string.
            if (e is OperationCanceledException) throw OperationCanceledException()
            return@withContext Ps3OperationResult(false, e.message ?: Utils.getStringResource(R.string.unknown_error))
        } finally {
            // Whatever the exit path, the current stream is closed, and an error from close is
            // ignored.
            try { chunkStream.close() } catch (_: Exception) {}
        }

        // On success the result carries the target directory's URI.
        Ps3OperationResult(true, "", tgtDir.uri.toString())
    }

}
