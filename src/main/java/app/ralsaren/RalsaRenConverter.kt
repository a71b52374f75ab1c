package app.ralsaren

import android.content.Context
import android.os.StatFs
import androidx.documentfile.provider.DocumentFile
import app.resources.OperationCanceledException
import app.track.CueSheet
import app.track.FileEntry
import app.track.MsfTime
import app.track.Track
import app.track.TrackMode
import com.torbera.commons.ProgressListener
import com.torbera.commons.R
import com.torbera.commons.Utils
import java.io.InputStream
import java.io.OutputStream
import kotlin.coroutines.cancellation.CancellationException

object RalsaRenConverter {

    @Throws(Exception::class, CancellationException::class)
    suspend fun convert(
        inputFile: DocumentFile?,
        outputDir: DocumentFile?,
        context: Context,
        listener: ProgressListener,
        isCancelled: () -> Boolean
    ): DocumentFile {
        if (inputFile == null || outputDir == null || !outputDir.isDirectory) {
            throw IllegalArgumentException("Invalid input or output directory")
        }

        // A single selected .bin is looked up in its folder, or by itself where it has none
        val cueDir: DocumentFile = if (inputFile.isDirectory) inputFile else inputFile.parentFile ?: inputFile

        // Look for .cue file first
        var cueFile = if (inputFile.isDirectory) {
            // Only the first .cue in the listing is used. A single selected file never supplies a
            // cue sheet.
            inputFile.listFiles().firstOrNull { it.name?.endsWith(".cue", ignoreCase = true) == true }
        } else {
            if (inputFile.name?.endsWith(".bin", ignoreCase = true) != true) {
                throw IllegalArgumentException("Only .bin files are supported for single file selection")
            }
            null
        }

        var cueSheet: CueSheet = if (cueFile != null) {
            CueSheet.parse(context, cueFile)
        } else {
            // If no .cue file, try to find the single .bin file
            var binFile: DocumentFile? = null
            if (inputFile.isFile && inputFile.name?.endsWith(".bin", ignoreCase = true) == true) {
                binFile = inputFile
            } else {
                // Here inputFile is a directory, since any non-directory that is not a .bin was
                // rejected above. The first .bin in the listing is the fallback.
                binFile = findFileByName(cueDir, inputFile.name ?: "")
                if (binFile == null && cueDir.isDirectory) {
                    binFile = cueDir.listFiles().firstOrNull { it.name?.endsWith(".bin", ignoreCase = true) == true }
                }
            }

            if (binFile == null) {
                throw IllegalStateException("No .bin file found")
            }

            // Create a simple CueSheet with default values
            val cueSheet = CueSheet()
            val fileEntry = FileEntry(
                name = binFile.name ?: "game.bin",
                fileType = "BINARY"
            )
            fileEntry.fileSize = binFile.length()

            // Create a default MODE2_2352 track
            val track = Track(
                number = 1,
                trackType = TrackMode.MODE2_2352,
                index01Msf = MsfTime(0, 0, 0)
            )
            track.index00Msf = MsfTime.fromFrames(0)
            // 150 frames at 75 frames per second is the 2-second pregap, with INDEX 00 at frame 0.
            track.index01Msf = MsfTime.fromFrames(150) // Standard 2-second pregap

            fileEntry.trackList.add(track)
            cueSheet.files.add(fileEntry)
            cueSheet
        }

        if (cueSheet.files.isEmpty()) {
            throw IllegalStateException("No .cue or .bin file found")
        }

        // If no cue file was found, try to detect the track format automatically
        if (cueFile == null && cueSheet.files.size == 1) {
            // Read the first few bytes to detect the format
            val firstFile = cueSheet.files[0]
            val binDoc = findFileByName(cueDir, firstFile.name)
            if (binDoc != null) {
                try {
                    context.contentResolver.openInputStream(binDoc.uri)?.use { stream ->
                        val buffer = ByteArray(16)
                        val bytesRead = stream.read(buffer)
                        // With fewer than 16 bytes read, detection is skipped and the track keeps
                        // MODE2_2352.
                        if (bytesRead == 16) {
                            val detectedMode = detectTrackMode(buffer)

                            // Every track keeps the standard 2-second pregap
                            firstFile.trackList.forEach { it.index01Msf = MsfTime.fromFrames(150) }

                            // Update the first track with the detected mode
                            val track = firstFile.trackList[0]
                            // The track is replaced with a copy carrying the detected mode. This
                            // path only runs for the one-track sheet built above.
                            firstFile.trackList[0] = track.copy(trackType = detectedMode)
                        }
                    }
                } catch (e: Exception) {
                    // Ignore reading errors, we'll use the default MODE2_2352
                }
            }
        }

        // Resolve the sizes of all referenced files
        cueSheet.updateFileSizes(cueDir)
        val totalBytesToProcess = cueSheet.totalSize()
        // Fails before any output file is created.
        if (totalBytesToProcess == 0L) throw IllegalStateException("BIN files are missing or empty")

        // Calculate expected ISO size for space check
        val expectedIsoSize = (2048 * totalBytesToProcess) / 2352 + 1024 * 1024

        // Check if there's enough space in the output directory
        // Use StatFs to check available space in the output directory
        val availableSpace = try {
            context.contentResolver.openFileDescriptor(outputDir.uri, "r")?.use {
                // StatFs reads the filesystem behind the opened descriptor. A null descriptor or
                // any error yields Long.MAX_VALUE, which makes the space check pass.
                val stat = StatFs("/proc/self/fd/${it.fd}")
                stat.availableBytes
            } ?: Long.MAX_VALUE // If we can't get the info, assume we have enough space
        } catch (e: Exception) {
            // If we can't get the available space, assume we have enough space
            Long.MAX_VALUE
        }
        // Example: 235,200,000 input bytes give 204,800,000 + 1,048,576 = 205,848,576 expected ISO
        // bytes, and at least 10,485,760 more must be free.
        if (availableSpace < expectedIsoSize + 10 * 1024 * 1024)
            throw IllegalStateException(Utils.getStringResource(R.string.no_enough_space))

        // Determine output filename
        var name: String = if (cueFile != null) {
            val baseName = cueFile.name?.substringBeforeLast(".") ?: "game"
            sanitizeName(baseName)
        } else {
            val baseName = cueSheet.files[0].name.substringBeforeLast(".")
            sanitizeName(baseName)
        }

        // Prefix with the name derived from the first data file, if available
        val firstFileName = cueSheet.files.getOrNull(0)?.name ?: ""
        val firstBinFile = findFileByName(cueDir, firstFileName)
        if (firstBinFile != null) {
            val gameId = documentName(context, firstBinFile)
            if (gameId != null) {
                // Joined with a dot, giving "<id>.<name>.iso".
                name = "$gameId.$name"
            }
        }
        name += ".iso"


        val isoFile = outputDir.createFile("application/octet-stream", name)
            ?: throw IllegalStateException("Failed to create ISO file")

        // Stays false if conversion throws or is cancelled, so the finally block deletes the
        // partly written ISO.
        var success = false
        try {
            context.contentResolver.openOutputStream(isoFile.uri)?.use { isoOutput ->
                convertBins(cueSheet, isoOutput, listener, cueDir, context, isCancelled)
            }
            success = true
            // The return runs after success is set, so a finished file is kept even though finally
            // still runs.
            return isoFile
        } finally {
            if (!success) isoFile.delete()
        }
    }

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
        if (trackList.isEmpty()) { return fileSize }
        var total = 0L
        for (i in trackList.indices) {
            val start = trackList[i].trackStart()
            // A track runs to the next track's start, and the last one runs to the end of the
            // file. Overlapping starts count as zero.
            val end = if (i + 1 < trackList.size) trackList[i + 1].trackStart() else fileSize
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
