package psx.vcd

import android.content.Context
import android.os.StatFs

import androidx.documentfile.provider.DocumentFile

import app.track.CueSheet
import app.track.FileEntry
import app.track.MsfTime
import app.track.Track
import app.track.TrackMode

import com.torbera.commons.ProgressListener
import com.torbera.commons.R
import com.torbera.commons.Utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.regex.Pattern

/**
 * Converts PlayStation .BIN/.CUE files to .VCD format.
 *
 * VCD header (1 MB buffer written before the disc data):
 * [0]: 0x41
 * [2]: 0xA0
 * [7]: 0x01
 * [8]: 0x20
 * [10]: First track's type (1 = audio, 0x41 = data)
 * [12]: 0xA1
 * [17]: BCD track count
 * [20]: First track's type
 * [22]: 0xA2
 * [27-29]: BCD MSF of the data frame count + 150 (2-second pregap)
 * [30+]: 10-byte entries for each track:
 *        - [0]: Track type (1 = audio, 0x41 = data)
 *        - [2]: Track number in BCD format
 *        - [3-5]: Track start MSF (index 00, or index 01 if absent)
 *        - [7-9]: Track MSF at index 01
 * [1024-1027]: ASCII 'kHn '
 * [1032-1035]: Frame count (little endian)
 * [1036-1039]: Frame count (little endian)
 *
 * The output file is named [serial].[GameName].VCD, or [GameName].VCD when no serial is found.
 */
class VcdConverter(
    offsetForward: Boolean = false,
    offsetBackward: Boolean = false
) {
    /**
     * Forward wins when both flags are set. The shift is in frames and is applied only to tracks
     * numbered above 1 in the track table.
     */
    private val readOffset: Int = when {
        offsetForward -> 2
        offsetBackward -> -2
        else -> 0
    }

    /**
     * Convert a .BIN/.CUE file to .VCD format (single VCD file).
     */
    suspend fun convert(
        context: Context,
        inputDoc: DocumentFile?,
        outputDir: DocumentFile?,
        listener: ProgressListener? = null,
        isCancelled: () -> Boolean = { false }
    ): DocumentFile? = withContext(Dispatchers.IO) {
        // Declared outside the try so the catch can delete a partly written file.
        var vcdFile: DocumentFile? = null
        try {
            if (inputDoc == null || outputDir == null || !outputDir.isDirectory) {
                throw IllegalArgumentException("Invalid input or output directory")
            }

            // Prefer .CUE file
            var cueFile: DocumentFile? = null
            // The first .cue in listing order is used, and any others are ignored.
            if (inputDoc.isDirectory) {
                for (file in inputDoc.listFiles()) {
                    val fileName = file.name ?: continue
                    if (fileName.endsWith(".cue", ignoreCase = true)) {
                        cueFile = file
                        break
                    }
                }
            } else {
                // If it's a single file, it must be a .bin file for VCD conversion
                val fileName = inputDoc.name
                if (fileName == null || !fileName.endsWith(".bin", ignoreCase = true)) {
                    throw IllegalArgumentException("Only .bin files are supported for single file selection")
                }
            }

            val cueSheet = if (cueFile != null) {
                CueSheet.parse(context, cueFile)
            } else {
                // Handle single .bin file or directory with .bin files
                var foundBinFile: DocumentFile? = null
                val fileName = inputDoc.name

                if (inputDoc.isFile && fileName != null && fileName.endsWith(".bin", ignoreCase = true)) {
                    foundBinFile = inputDoc
                } else {
                    // For a single-file input this matches the file against its own name.
                    foundBinFile = findFileIn(inputDoc, inputDoc.name ?: "")
                    if (foundBinFile == null && inputDoc.isDirectory) {
                        val files = inputDoc.listFiles()
                        // Falls back to the first .bin in listing order.
                        foundBinFile = files.firstOrNull { it.name?.endsWith(".bin", ignoreCase = true) == true }
                    }
                }

                if (foundBinFile == null) {
                    throw IllegalStateException("No .bin file found")
                }

                // Create a virtual CueSheet for a single BIN
                var cue = CueSheet()
                // "game.bin" is matched specially by findFileIn, so an unnamed single file can
                // still be found later.
                val fe = FileEntry(foundBinFile.name ?: "game.bin", "BINARY")
                fe.fileSize = foundBinFile.length()
                val track1 = Track(1, TrackMode.MODE2_2352, MsfTime(0, 0, 0))
                track1.index00Msf = MsfTime.fromFrames(0)
                // 150 frames is 2 seconds at 75 frames per second.
                track1.index01Msf = MsfTime.fromFrames(150)
                fe.trackList.add(track1)
                cue.files.add(fe)
                cue
            }

            if (cueSheet.files.isEmpty()) {
                throw IllegalStateException("No .cue or .bin file found")
            }

            // If it was a single BIN file, detect its mode
            if (cueFile == null && cueSheet.files.size == 1) {
                val fe = cueSheet.files[0]
                val binFile = findFileIn(inputDoc, fe.name)
                if (binFile != null) {
                    try {
                        context.contentResolver.openInputStream(binFile.uri)?.use { input ->
                            val buffer = ByteArray(16)
                            // A short first read skips detection, and the track keeps the
                            // MODE2_2352 it was created with.
                            if (input.read(buffer) == 16) {
                                val detectedMode = detectDiscMode(buffer)
                                for (track in fe.trackList) {
                                    track.index01Msf = MsfTime.fromFrames(150)
                                }
                                // Update the mode in the cue entry
                                fe.trackList[0] = fe.trackList[0].copy(trackType = detectedMode)
                            }
                        }
                    } catch (e: Exception) {
                        // Ignore, fallback to default
                    }
                }
            }

            cueSheet.updateFileSizes(inputDoc)

            if (!cueSheet.isFirstTrackMode2()) {
                throw IllegalStateException("First track must be MODE2/2352")
            }

            // Assign track offsets
            val totalTracks = cueSheet.countTracks()
            // A lone track always gets index 00 at frame 0 and index 01 at frame 150, the 2-second
            // pregap, whatever the cue said.
            if (cueSheet.files.size == 1 && totalTracks == 1) {
                // Special case for single track
                val track = cueSheet.files[0].trackList[0]
                track.index00Msf = MsfTime.fromFrames(0)
                track.index01Msf = MsfTime.fromFrames(150)
            } else if (cueSheet.files.size > 1) {
                // Calculate track offsets on multi-file
                cueSheet.assignTrackOffsets()
            }
            var totalDataSize = 0L
            for (fe in cueSheet.files) {
                totalDataSize += fe.fileSize
            }
            if (totalDataSize == 0L) {
                throw IllegalStateException("BIN files are missing or empty")
            }

            // Check output directory free space
            val vcdFileSizeTotal = totalDataSize + VCD_BUFFER_SIZE

            var freeSpace = Long.MAX_VALUE
            try {
                context.contentResolver.openFileDescriptor(outputDir.uri, "r")?.use { pfd ->
                    val statSize = StatFs("/proc/self/fd/${pfd.fd}")
                    freeSpace = statSize.availableBytes
                }
            } catch (e: Exception) {
                // Ignore
            }

            // Requires the data size plus eleven header buffers (11 MB) free, although the file
            // itself needs only data plus one buffer. When StatFs could not be read, freeSpace is
            // still Long.MAX_VALUE and this check passes.
            if (freeSpace < (totalDataSize + (VCD_BUFFER_SIZE * 11L))) {
                throw IllegalStateException(Utils.getStringResource(R.string.no_enough_space))
            }

            // Determine output file name
            val gameName = if (cueFile != null) {
                cleanGameName(cueFile.name?.substringBeforeLast(".") ?: "game")
            } else {
                cleanGameName(cueSheet.files[0].name.substringBeforeLast("."))
            }

            val binFile = findFileIn(inputDoc, cueSheet.files.getOrNull(0)?.name ?: "")
            val gameId = if (binFile != null) readGameId(context, binFile) else null
            val baseFileName = if (gameId != null) {
                "$gameId.$gameName"
            } else {
                gameName
            }
            val vcdFileName = "$baseFileName.VCD"

            // Create VCD file
            vcdFile = outputDir.createFile("application/octet-stream", vcdFileName)
                ?: throw IllegalStateException("Failed to create VCD file")

            // Write VCD header
            context.contentResolver.openOutputStream(vcdFile.uri)?.use { outputStream ->
                val vcdHeader = buildVcdHeader(totalDataSize, cueSheet)
                // The header's frame count comes from the summed file sizes, so it must match the
                // bytes the combiner appends after it.
                outputStream.write(vcdHeader)
                outputStream.flush()

                // Update progress
                withContext(Dispatchers.Main) {
                    listener?.update(
                        Utils.getStringResource(R.string.please_wait),
                        progress = 0f,
                        max = 100f
                    )
                }

                // Combine BIN files into single VCD file
                VcdBinCombiner.combineFiles(
                    context = context,
                    cueSheet = cueSheet,
                    cueDir = inputDoc,
                    outputStream = outputStream,
                    progressListener = listener,
                    isCancelled = isCancelled
                )

                outputStream.flush()
            }

            return@withContext vcdFile
        } catch (e: Throwable) {
            // Delete VCD file on failure
            vcdFile?.delete()
            // Rethrown after cleanup so the caller still sees the original error, including
            // coroutine cancellation.
            throw e
        }
    }

    /**
     * Detect the sector mode of a disc image from its first 16 bytes.
     */
    private fun detectDiscMode(buffer: ByteArray): TrackMode {
        // Check if it's a 2352 sector image by looking for the Sync Pattern
        val sync = byteArrayOf(0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0)
        var hasSyncPattern = true
        for (i in 0 until 12) {
            if (sync[i] != buffer[i]) {
                hasSyncPattern = false
                break
            }
        }

        // If there is no Sync Pattern, this is treated as a 2336 image
        if (!hasSyncPattern) {
            // Without the 12-byte sync (00, ten FF, 00), the sector is taken to start at the
            // subheader, as in 2336-byte images.
            return TrackMode.MODE2_2336
        } else {
            // Sync pattern present. Byte 0x0F holds the sector mode
            when (buffer[15].toInt() and 0xFF) {
                1 -> return TrackMode.MODE1_2352
                2 -> return TrackMode.MODE2_2352
                else -> return TrackMode.MODE1_2352
            }
        }
    }

    private fun buildVcdHeader(binSize: Long, cueSheet: CueSheet): ByteArray {
        val buffer = ByteArray(VCD_BUFFER_SIZE)
        // Whole sectors only, and any partial trailing sector is dropped. For example, 2,352,000
        // bytes gives 1000 frames.
        val frameCount = (binSize / SECTOR_SIZE).toInt()

        // [0], [2]
        buffer[0] = 0x41
        buffer[2] = 0xA0.toByte()

        // [7]
        buffer[7] = 0x01

        // [8]
        buffer[8] = 0x20

        // [10]: First track's type (0x41 = data)
        val firstTrackType = cueSheet.files.firstOrNull()?.trackList?.firstOrNull()?.trackType
        // Anything that is not AUDIO, including a missing first track, is written as data (0x41).
        val firstTrackModeByte = if (firstTrackType == TrackMode.AUDIO) 0x01 else 0x41
        buffer[10] = firstTrackModeByte.toByte()

        // [12]
        buffer[12] = 0xA1.toByte()

        // [17]: Track count
        val totalTracks = cueSheet.countTracks()
        // Packs the count as two BCD digits, e.g. 12 tracks gives 0x12. This only holds for 0 to
        // 99.
        buffer[17] = ((totalTracks / 10 shl 4) or totalTracks % 10).toByte()

        // [20]: First track's type
        buffer[20] = firstTrackModeByte.toByte()

        // [22]
        buffer[22] = 0xA2.toByte()

        // [27-29]: MSF of frame count + 2-sec pregap (75*2 = 150)
        val dataAreaStart = MsfTime.fromFrames(frameCount + 150)
        val bcd = dataAreaStart.toBcd()
        buffer[27] = bcd[0]
        buffer[28] = bcd[1]
        buffer[29] = bcd[2]

        // [30+]: 10-byte track entries
        var offset = 30
        for (fe in cueSheet.files) {
            for (track in fe.trackList) {
                // Track type
                buffer[offset] = (if (track.trackType == TrackMode.AUDIO) 0x01 else 0x41).toByte()

                // [2]: Track number in BCD
                buffer[offset + 2] = ((track.number / 10 shl 4) or track.number % 10).toByte()

                // [3-5]: Track start MSF (with pregap / index00, fallback to index01)
                var trackStartMsf = track.index00Msf ?: track.index01Msf
                // Index 00 is used when present, otherwise index 01. The first track is never
                // shifted.
                if (track.number > 1 && readOffset != 0) trackStartMsf += readOffset
                System.arraycopy(trackStartMsf.toBcd(), 0, buffer, offset + 3, 3)

                // [7-9]: Track MSF at index01
                var trackEndMsf = track.index01Msf
                if (track.number > 1 && readOffset != 0) trackEndMsf += readOffset
                System.arraycopy(trackEndMsf.toBcd(), 0, buffer, offset + 7, 3)

                offset += 10
            }
        }

        // [1024-1027]: 'kHn '
        buffer[1024] = 0x6B
        buffer[1025] = 0x48
        buffer[1026] = 0x6E
        buffer[1027] = 0x20

        // [1032-1039]: Frame count, little endian, written twice
        val durationBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(frameCount).array()
        System.arraycopy(durationBytes, 0, buffer, 1032, 4)
        System.arraycopy(durationBytes, 0, buffer, 1036, 4)

        return buffer
    }

    /**
     * Clean game name by removing [...] and (...) content and collapsing whitespace.
     */
    private fun cleanGameName(name: String): String {
        // Remove text in [...] and (...)
        var cleaned = name.replace(Regex("[\\[(].*?[])]"), "")
        // Join the non-blank words with single spaces, then trim
        cleaned = cleaned.split(Regex("\\s+")).filter { it.isNotBlank() }.joinToString(" ").trim()
        // A name made only of bracketed text falls back to "game".
        return if (cleaned.isEmpty()) "game" else cleaned
    }

    /**
     * Find a file in the input directory by filename.
     */
    private fun findFileIn(inputDoc: DocumentFile, fileName: String): DocumentFile? {
        if (inputDoc.isFile && inputDoc.name == fileName) {
            return inputDoc
        }
        // Pairs with the "game.bin" name given to the virtual entry when the selected file has no
        // name, so that entry still resolves to the selected file.
        if (inputDoc.isFile && fileName == "game.bin") {
             return inputDoc
        }
        try {
            if (inputDoc.isDirectory) {
                val found = inputDoc.findFile(fileName)
                if (found != null) return found

                // Fallback: search all files
                for (file in inputDoc.listFiles()) {
                    if (file.name == fileName) {
                        return file
                    }
                }
            }
        } catch (e: Exception) {
            // Ignore
        }
        return null
    }


    companion object {
        /**
         * The header occupies this whole buffer before the disc data.
         */
        const val VCD_BUFFER_SIZE = 1048576 // 1 MB
        const val SECTOR_SIZE = 2352

        /**
         * Read a 150 KB chunk from the beginning of a file to extract the game ID.
         */
        @Throws(IOException::class)
        fun readGameId(context: Context, binFile: DocumentFile): String? {
            context.contentResolver.openInputStream(binFile.uri)?.use { inputStream ->
                val probeSize = 150 * 1024
                val chunk = ByteArray(probeSize)
                // A single read may return less than 150 KB, and only the bytes actually read are
                // searched.
                val readSize = inputStream.read(chunk)
                if (readSize <= 0) return null

                // Invalid UTF-8 bytes decode to replacement characters, which do not match the
                // ASCII patterns.
                val chunkStr = String(chunk, 0, readSize, Charsets.UTF_8)

                // Search for IDs like SLUS_000.00
                val serialPatterns = listOf(
                    "(S[CL][EUA][SD][_]\\d{3}\\.\\d{2})",
                    "(S[CL][EUA][SD][-]\\d{3}\\.\\d{2})",
                    "(S[CL][EUA][SD][_-]\\d{5})",
                    "(S[CL][EUA][SD][ ]\\d{3}\\.\\d{2})"
                )

                // Patterns are tried in order, so a dotted serial is preferred over the five-digit
                // form.
                for (pattern in serialPatterns) {
                    val m = Pattern.compile(pattern).matcher(chunkStr)
                    if (m.find()) {
                        var id = m.group(1) ?: continue
                        // Separators are normalised to underscores, e.g. "SLUS-12345" becomes
                        // "SLUS_12345".
                        id = id.replace('-', '_').replace(' ', '_')
                        // A dotless 10-character id gets a dot before its last two digits, e.g.
                        // "SLUS_12345" becomes "SLUS_123.45".
                        if (!id.contains('.') && id.length == 10) {
                            id = "${id.substring(0, 8)}.${id.substring(8)}"
                        }
                        return id
                    }
                }

                // Scan the raw bytes for a known serial prefix
                val prefixes = listOf("SLUS", "SCUS", "SLES", "SCES", "SLPS", "SCPS", "SLPM", "SCED", "SLED")
                // Each 11-byte candidate lies within the bytes read. When readSize is 11 or less,
                // the loop does not run.
                for (offset in 0 until (readSize - 11)) {
                    val portion = String(chunk, offset, 4, Charsets.UTF_8)
                    if (portion in prefixes) {
                        // 11 bytes is exactly the length of a serial such as "SLUS_000.00".
                        val segment = String(chunk, offset, 11, Charsets.UTF_8)
                        val m = Pattern.compile("(S[CL][EUA][SD]_\\d{3}\\.\\d{2})").matcher(segment)
                        if (m.find()) {
                            return m.group(1)?.replace('-', '_')
                        }
                    }
                }

                return null
            }
            return null
        }
    }
}
