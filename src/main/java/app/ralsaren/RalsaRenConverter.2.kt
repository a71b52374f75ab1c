package app.ralsaren

import android.content.Context
import androidx.documentfile.provider.DocumentFile
import app.resources.OperationCanceledException
import app.track.CueSheet
import app.track.FileEntry
import app.track.Track
import app.track.TrackMode
import com.torbera.commons.ProgressListener
import java.io.InputStream
import java.io.OutputStream

object RalsaRenConverter {

    private suspend fun convertBins(
        cueSheet: CueSheet,
        stream: OutputStream,
        listener: ProgressListener,
        file: DocumentFile,
        context: Context,
        cancelled: () -> Boolean
    ) {
        if (cueSheet.files.isEmpty()) { throw IllegalArgumentException("No BIN files to process") }
        val totalBytesToProcess = cueSheet.files.sumOf { it.entrySize() }
        if (totalBytesToProcess == 0L) { throw IllegalStateException("Total size of BIN files to process is zero") }
        var totalBytesProcessed = 0L
        var lastProgressUpdate = 0L

        // Progress is published at most every 250 ms
        fun reportProgress(scannedBytes: Int) {
            totalBytesProcessed += scannedBytes
            val time = System.currentTimeMillis()
            if (time - lastProgressUpdate >= 250) {
                updateProgress(listener, totalBytesProcessed, totalBytesToProcess)
                lastProgressUpdate = time
            }
        }

        try {
            cueSheet.files.forEach { entry ->
                val binaryFile = findBinFile(file, entry.name) ?: throw Exception("Failed to locate BIN file: ${entry.name}")
                if (entry.trackList.isEmpty()) {
                    copyBinRaw(context, binaryFile, stream, cancelled, ::reportProgress)
                    if (cancelled()) { throw OperationCanceledException() }
                    return@forEach
                }
                copyBinTracks(context, binaryFile, entry, stream, cancelled, ::reportProgress)
                if (cancelled()) { throw OperationCanceledException() }
            }
            stream.flush()
        } finally {
            // Always publishes the final count, because throttling may have skipped the last
            // update, even on failure or cancel.
            updateProgress(listener, totalBytesProcessed, totalBytesToProcess)
        }
    }

    private suspend fun copyDataSectors(
        mode: TrackMode,
        length: Long,
        cancelled: () -> Boolean,
        input: InputStream,
        output: OutputStream,
        reportProgress: (Int) -> Unit
    ) {
        val sectorSize = mode.sectorSize()
        val headerSize = mode.headerSize()
        val dataSize = mode.dataSize()
        // Fits as many whole sectors as possible into 128 KiB. For example, 2352-byte sectors give
        // 55 per block, a buffer of 129360 bytes.
        val sectorsPerBlock = 131072 / sectorSize
        val buffer = ByteArray(sectorsPerBlock * sectorSize)
        var remaining = length
        while (remaining >= sectorSize) {
            if (cancelled()) { throw OperationCanceledException() }
            yieldCopy()
            // Rounds the remaining bytes down to whole sectors and caps the result at the buffer
            // size, so a block never splits a sector.
            val readLimit = minOf(remaining - (remaining % sectorSize), buffer.size.toLong()).toInt()
            var bytesRead = 0
            while (bytesRead < readLimit) {
                val read = input.read(buffer, bytesRead, readLimit - bytesRead)
                if (read <= 0) { break }
                bytesRead += read
            }
            // End of input stops the copy even if the track length says more remains.
            if (bytesRead == 0) { break }
            val sectors = bytesRead / sectorSize
            // Only the user data part of each raw sector is written
            for (i in 0 until sectors) {
                output.write(buffer, i * sectorSize + headerSize, dataSize)
            }
            val scanned = sectors * sectorSize
            remaining -= scanned
            reportProgress(scanned)
        }
    }

    // Bytes covered by the file's tracks, or the whole file when it lists none
    private fun FileEntry.entrySize(): Long {
        if (trackList.isEmpty()) { return length }
        var total = 0L
        for (i in trackList.indices) {
            val start = trackList[i].trackStart()
            // A track runs to the next track's start, and the last one runs to the end of the
            // file. Overlapping starts count as zero.
            val end = if (i + 1 < trackList.size) trackList[i + 1].trackStart() else length
            total += (end - start).coerceAtLeast(0L)
        }
        return total
    }

    /**
     * Byte offset of the track start, taken from INDEX 00 when present, otherwise INDEX 01. For
     * example, 150 frames × 2352 gives 352800.
     */
    private fun Track.trackStart(): Long = (index00Msf ?: index01Msf).toFrames().toLong() * trackType.sectorSize()
}
