/*
 * Joins the BIN data listed in a CUE sheet into one output stream on the IO dispatcher, reporting
 * percentage progress and honouring a cancel callback and the application-wide pause flag.
 * combineFiles chooses one of three paths: a sheet with one file and one track is copied whole by
 * handleSingleFile, a sheet with several files has each file copied whole by
 * processMultiFileTrack, and a single file holding several tracks is read track by track by
 * processSingleFileTracks, which seeks to each track's byte offset. The expected byte total is
 * computed first so progress can be shown as a percentage, and the bytes actually written are
 * returned with the track count.
 */
package psx.vcd

import android.content.Context
import androidx.documentfile.provider.DocumentFile
import com.torbera.commons.MyApplication
import com.torbera.commons.ProgressListener
import com.torbera.commons.R
import com.torbera.commons.Utils
import java.io.FileInputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import app.resources.OperationCanceledException
import app.track.CueSheet
import app.track.FileEntry

object VcdBinCombiner {
    
    /**
     * 128 KiB (131072 bytes), allocated once per call and reused for every read, so one chunk
     * never exceeds this size.
     */
    private const val BUFFER_SIZE = 128 * 1024
    
    /**
     * totalBytes counts the bytes actually written, which can differ from the expected total used
     * for progress; trackCount is the sheet's track count, or 1 on the single-file path.
     */
    data class CombinedBinInfo(
        val totalBytes: Long,
        val trackCount: Int
    )
    
    // Waits in 100 ms steps for as long as the application is paused.
    private suspend fun checkPause() {
        /**
         * The loop checks only the pause flag, not isCancelled, so a cancel made while paused
         * takes effect only after the pause ends.
         */
        while (MyApplication.getApplication().paused) {
            delay(100.milliseconds)
        }
    }
    
    /**
     * The caller owns outputStream, which is flushed but never closed here. Throws
     * IllegalArgumentException for a sheet with no tracks, IllegalStateException when the expected
     * total is zero, Exception when a BIN cannot be found, and OperationCanceledException when
     * isCancelled returns true.
     */
    suspend fun combineFiles(
        context: Context,
        cueSheet: CueSheet,
        cueDir: DocumentFile,
        outputStream: OutputStream,
        progressListener: ProgressListener? = null,
        isCancelled: () -> Boolean = { false }
    ): CombinedBinInfo = withContext(Dispatchers.IO) {
        val sheetTrackCount = cueSheet.countTracks()
        if (sheetTrackCount == 0) {
            throw IllegalArgumentException("CUE sheet contains no tracks")
        }
        
        // Only the one-file, one-track case skips the per-track offset arithmetic and copies the
        // file byte for byte.
        val isSingleFileMode = cueSheet.files.size == 1 && sheetTrackCount == 1
        if (isSingleFileMode) {
            return@withContext handleSingleFile(cueSheet, cueDir, context, outputStream, progressListener, isCancelled)
        }
        
        // With several files, each file's size is taken from the sheet's fileSize, not from the
        // stored file. With one file, the per-track spans are summed the same way
        // processSingleFileTracks later reads them, so the progress total matches what is copied.
        val total = cueSheet.files.sumOf { fileEntry ->
            if (cueSheet.files.size > 1) {
                fileEntry.fileSize
            } else {
                fileEntry.trackList.foldIndexed(0L) { index, acc, track ->
                    val startFrame = track.index00Msf?.toFrames() ?: track.index01Msf.toFrames()
                    val startOfData = startFrame.toLong() * track.trackType.sectorSize
                    
                    val endOfData = if (index + 1 < fileEntry.trackList.size) {
                        val nextTrack = fileEntry.trackList[index + 1]
                        val nextStartFrame = nextTrack.index00Msf?.toFrames() ?: nextTrack.index01Msf.toFrames()
                        // Example: the next track starts at frame 1000 with 2352-byte sectors, so
                        // the current track ends at byte 2352000.
                        nextStartFrame.toLong() * nextTrack.trackType.sectorSize
                    } else {
                        fileEntry.fileSize
                    }
                    
                    // A negative span (a next track that starts earlier, or a fileSize shorter
                    // than the start) counts as zero.
                    acc + (endOfData - startOfData).coerceAtLeast(0L)
                }
            }
        }
        
        if (total == 0L) {
            throw IllegalStateException("Total size of BIN files to process is zero")
        }
        
        var done = 0L
        var lastProgressUpdate = 0L
        val buf = ByteArray(BUFFER_SIZE)

        // Example: done 50000000 of total 200000000 gives 25.0 on a scale of 100.
        fun reportProgress() {
            val percentage = if (total > 0) {
                done.toFloat() * 100 / total.toFloat()
            } else {
                0f
            }
            progressListener?.update(
                message = Utils.getStringResource(R.string.please_wait),
                progress = percentage,
                max = 100f
            )
        }
        
        fun onBytesCopied(bytes: Int) {
            done += bytes
            val currentTime = System.currentTimeMillis()
            // Reports are throttled to one every 250 ms. lastProgressUpdate starts at 0, so the
            // first chunk always triggers a report.
            if (currentTime - lastProgressUpdate >= 250) {
                reportProgress()
                lastProgressUpdate = currentTime
            }
        }

        try {
            cueSheet.files.forEach { fileEntry ->
                val binFile = findBinFile(cueDir, fileEntry.name) 
                    ?: throw Exception("Failed to locate BIN file: ${fileEntry.name}")

                if (cueSheet.files.size > 1) {
                    processMultiFileTrack(context, binFile, outputStream, buf, isCancelled, ::onBytesCopied)
                } else {
                    processSingleFileTracks(context, binFile, outputStream, fileEntry, buf, isCancelled, ::onBytesCopied)
                }
                
                // A report is forced after each file, and the throttle timer is reset so the next
                // chunk does not report again at once.
                reportProgress()
                lastProgressUpdate = System.currentTimeMillis()

                if (isCancelled()) {
                    throw OperationCanceledException()
                }
            }
            outputStream.flush()
        } finally {
            reportProgress()
        }
        
        return@withContext CombinedBinInfo(done, sheetTrackCount)
    }

    private suspend fun handleSingleFile(
        cueSheet: CueSheet,
        cueDir: DocumentFile,
        context: Context,
        outputStream: OutputStream,
        progressListener: ProgressListener?,
        isCancelled: () -> Boolean
    ): CombinedBinInfo {
        val binFileName = cueSheet.files[0].name
        val binFile = findBinFile(cueDir, binFileName) 
            ?: throw Exception("Failed to open BIN: $binFileName")
        
        // The total comes from the stored file's real length; a length of 0 makes reportProgress
        // show 0 instead of dividing by zero.
        val total = binFile.length()
        var done = 0L
        var lastProgressUpdate = 0L
        val buf = ByteArray(BUFFER_SIZE)
        
        // When the resolver returns no stream, nothing is copied and the result reports 0 bytes
        // without an error.
        context.contentResolver.openInputStream(binFile.uri)?.use { inputStream ->
            var bytesRead: Int
            while (inputStream.read(buf).also { bytesRead = it } != -1) {
                // Cancellation is checked after each read and before the write, so the chunk just
                // read is dropped.
                if (isCancelled()) throw OperationCanceledException()
                checkPause()
                
                outputStream.write(buf, 0, bytesRead)
                done += bytesRead
                
                val currentTime = System.currentTimeMillis()
                if (currentTime - lastProgressUpdate >= 250) {
                    reportProgress(progressListener, done, total)
                    lastProgressUpdate = currentTime
                }
            }
            outputStream.flush()
        }
        
        reportProgress(progressListener, done, total)
        return CombinedBinInfo(done, 1)
    }

    private fun reportProgress(
        progressListener: ProgressListener?,
        done: Long,
        total: Long
    ) {
        // Shared by the single-file path; combineFiles uses its own local copy with the same
        // arithmetic.
        val percentage = if (total > 0) {
            done.toFloat() * 100 / total.toFloat()
        } else {
            0f
        }
        progressListener?.update(
            message = Utils.getStringResource(R.string.please_wait),
            progress = percentage,
            max = 100f
        )
    }

    // A plain file given as cueDir is taken as the BIN when its name matches or the expected name is game.bin.
    private fun findBinFile(cueDir: DocumentFile, targetName: String): DocumentFile? {
        if (cueDir.isFile && (cueDir.name == targetName || targetName == "game.bin")) {
            return cueDir
        }
        
        return try {
            if (cueDir.isDirectory) {
                // findFile is tried first; if it returns null, the children are scanned for an
                // exact name match.
                cueDir.findFile(targetName) ?: run {
                    cueDir.listFiles().firstOrNull { it.name == targetName }
                }
            } else null
        } catch (e: Exception) {
            // Any failure during lookup becomes null, which the callers turn into a "Failed to
            // locate" or "Failed to open" exception.
            null
        }
    }

    private suspend fun processMultiFileTrack(
        context: Context,
        binFile: DocumentFile,
        outputStream: OutputStream,
        buf: ByteArray,
        isCancelled: () -> Boolean,
        onBytesCopied: (Int) -> Unit
    ) {
        // The whole file is copied regardless of its track layout, and every chunk is passed to
        // onBytesCopied for progress.
        context.contentResolver.openInputStream(binFile.uri)?.use { inputStream ->
            var bytesRead: Int
            while (inputStream.read(buf).also { bytesRead = it } != -1) {
                if (isCancelled()) throw OperationCanceledException()
                checkPause()
                
                outputStream.write(buf, 0, bytesRead)
                onBytesCopied(bytesRead)
            }
        }
    }

    private suspend fun processSingleFileTracks(
        context: Context,
        binFile: DocumentFile,
        outputStream: OutputStream,
        fileEntry: FileEntry,
        buf: ByteArray,
        isCancelled: () -> Boolean,
        onBytesCopied: (Int) -> Unit
    ) {
        // The last track ends at the stored file's real length, not at the sheet's fileSize used
        // when computing the progress total.
        val totalLength = binFile.length()
        context.contentResolver.openFileDescriptor(binFile.uri, "r")?.use { pfd ->
            FileInputStream(pfd.fileDescriptor).channel.use { inputChannel ->
                for (i in fileEntry.trackList.indices) {
                    if (isCancelled()) throw OperationCanceledException()
                    
                    val track = fileEntry.trackList[i]
                    val startFrame = track.index00Msf?.toFrames() ?: track.index01Msf.toFrames()
                    val startOfData = startFrame.toLong() * track.trackType.sectorSize
                    
                    val endOfData = if (i + 1 < fileEntry.trackList.size) {
                        val nextTrack = fileEntry.trackList[i + 1]
                        val nextStartFrame = nextTrack.index00Msf?.toFrames() ?: nextTrack.index01Msf.toFrames()
                        nextStartFrame.toLong() * nextTrack.trackType.sectorSize
                    } else {
                        totalLength
                    }
                    
                    // Tracks that start at or past the end of the file are skipped entirely.
                    if (startOfData >= totalLength) continue
                    
                    var toProcess = (endOfData - startOfData).coerceAtLeast(0L)
                    if (toProcess == 0L) continue
                    
                    // The channel position is set explicitly for each track, so spans are read
                    // from their computed offsets rather than from wherever the previous read
                    // stopped.
                    inputChannel.position(startOfData)
                    val byteBuffer = ByteBuffer.wrap(buf)
                    
                    while (toProcess > 0) {
                        if (isCancelled()) throw OperationCanceledException()
                        checkPause()

                        byteBuffer.clear()
                        // For the final partial chunk the limit is lowered, so bytes past the
                        // track's end are never read. Example: with 5000 bytes left, at most 5000
                        // are read.
                        if (toProcess < buf.size) {
                            byteBuffer.limit(toProcess.toInt())
                        }
                        
                        val bytesRead = inputChannel.read(byteBuffer)
                        // A zero or end-of-stream read ends this track early, for example when the
                        // file is shorter than the computed end. The loop then moves to the next
                        // track.
                        if (bytesRead <= 0) break
                        
                        outputStream.write(buf, 0, bytesRead)
                        onBytesCopied(bytesRead)
                        toProcess -= bytesRead
                    }
                }
            }
        }
    }
}
