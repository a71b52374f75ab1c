/*
 * Builds an in-memory model of a CUE sheet read through the Android content resolver, as a list of
 * file entries that each hold their tracks. The usual order is parse, then updateFileSizes to fill
 * in each entry's byte length from a DocumentFile, then assignTrackOffsets. That last step turns
 * file sizes into sector counts and shifts each later file's index times onto one running
 * timeline. totalSize, countTracks and isFirstTrackMode2 only read the list, while the other steps
 * change the FileEntry and Track objects in place.
 */
package app.track

import android.content.Context
import androidx.documentfile.provider.DocumentFile
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * Represents a complete CUE sheet with all files and tracks
 */
class CueSheet(
    val files: MutableList<FileEntry> = mutableListOf()
) {
    /**
     * Sums byte sizes, which stay 0 until updateFileSizes has run.
     */
    fun totalSize(): Long = files.sumOf { it.fileSize }
    fun countTracks(): Int = files.sumOf { it.trackList.size }
    
    /**
     * A null folder changes nothing. When the DocumentFile is itself a file, only the entry with
     * the same name gets its length and the rest keep their old sizes. When it is a folder, each
     * entry is looked up by name and gets 0 if it is missing or the lookup throws.
     */
    fun updateFileSizes(dataFolder: DocumentFile?) {
        dataFolder?.let { folder ->
            files.forEach { fileEntry ->
                if (folder.isFile) {
                    if (folder.name == fileEntry.name) {
                        fileEntry.fileSize = folder.length()
                    }
                } else {
                    // Catching here keeps one failed lookup from stopping the size update for the
                    // remaining entries.
                    val docFile = try {
                        folder.findFile(fileEntry.name)
                    } catch (_: Exception) {
                        null
                    }
                    fileEntry.fileSize = docFile?.length() ?: 0L
                }
            }
        }
    }
    
    /**
     * Assign MSF offsets to all tracks based on file sectors.
     * This should be called after file sizes have been set.
     */
    fun assignTrackOffsets() {
        // Running offset, in sectors, of the start of the current file. Index times are in frames
        // and a sector is added as one frame, so file offsets add straight onto them.
        var currentOffset = 0

        for (file in files) {
            val lastTrack = file.trackList.lastOrNull()
            // The sector size comes from the file's last track and is used for the whole file; a
            // file with no tracks falls back to 2352 bytes.
            val sectorSize = lastTrack?.trackType?.sectorSize ?: 2352

            // Example: a file of 2352000 bytes with 2352-byte sectors holds 1000 sectors; any
            // remainder is dropped by the integer division.
            val totalSectorsInFile = (file.fileSize / sectorSize).toInt()

            for (track in file.trackList) {
                val base = track.index01Msf.toFrames()
                val idx0 = track.index00Msf?.toFrames()

                // Track 1, while no earlier file has added sectors, gets fixed times of frame 0
                // for index 00 and frame 150 for index 01, whatever the sheet said.
                if (track.number == 1 && currentOffset == 0) {
                    // First track exception
                    track.index00Msf = MsfTime.fromFrames(0)
                    track.index01Msf = MsfTime.fromFrames(150)
                } else {
                    // Example: after a first file of 1000 sectors, a track in the second file with
                    // INDEX 00 at frame 0 and INDEX 01 at frame 150 moves to frames 1000 and 1150.
                    track.index01Msf = MsfTime.fromFrames(base + currentOffset)
                    // A missing index 00 stays null.
                    track.index00Msf = idx0?.let { MsfTime.fromFrames(it + currentOffset) }
                }
            }

            currentOffset += totalSectorsInFile
        }
    }
    
    /**
     * Check that every track numbered 1 is a MODE2 track (MODE2_2352 or MODE2_FORM1)
     */
    fun isFirstTrackMode2(): Boolean {
        // Tracks not numbered 1 pass automatically, so a sheet with no track 1, or no tracks at
        // all, yields true.
        return files.all { file ->
            file.trackList.all { track ->
                track.number != 1 || track.trackType == TrackMode.MODE2_2352 || 
                track.trackType == TrackMode.MODE2_FORM1
            }
        }
    }
    
    companion object {
        /**
         * Parse CUE file content and build CueSheet structure
         */
        fun parse(context: Context, cueFile: DocumentFile?): CueSheet {
            // Parsing never throws to the caller: a null or missing cue file gives an empty sheet,
            // and on a read error the trace is printed and whatever was parsed so far is kept.
            val cueSheet = CueSheet()
            
            if (cueFile == null || !cueFile.exists()) {
                return cueSheet
            }
            
            // These hold the entries being built. A track joins its file only when the next TRACK
            // or FILE line, or the end of input, closes it, and a file joins the sheet only when
            // the next FILE line or the end closes it.
            var currentFile: FileEntry? = null
            var currentTrack: Track? = null
            
            try {
                // If the resolver returns no stream, nothing is read and the sheet stays empty.
                context.contentResolver.openInputStream(cueFile.uri)?.use { inputStream ->
                    BufferedReader(InputStreamReader(inputStream)).use { reader ->
                        reader.lineSequence().forEach { line ->
                            val trimmed = line.trim()
                            // Blank lines and REM comments are skipped; every keyword match
                            // ignores case.
                            if (trimmed.isEmpty() || trimmed.startsWith("REM", ignoreCase = true)) {
                                return@forEach
                            }

                            when {
                                // A FILE line closes the pending track and file. Tracks that
                                // appear before any FILE line have no file to join and are
                                // dropped.
                                trimmed.startsWith("FILE ", ignoreCase = true) -> {
                                    // Save previous track and file
                                    currentTrack?.let { track ->
                                        currentFile?.trackList?.add(track)
                                    }
                                    currentFile?.let { file ->
                                        cueSheet.files.add(file)
                                    }

                                    // Parse new FILE line
                                    // Expected format:
                                    //   FILE "Name.bin" TYPE
                                    //   FILE "Multi Word Name.bin" BINARY
                                    //   FILE ExampleName.bin BINARY
                                    val firstQuote = trimmed.indexOf('"')
                                    // Text between the first and last quote is the name and
                                    // whatever follows the last quote is the type, e.g. FILE "My
                                    // Game.bin" BINARY gives the name My Game.bin and the type
                                    // BINARY.
                                    val lastQuote = trimmed.lastIndexOf('"')
                                    currentFile = if (firstQuote != -1 && lastQuote != -1 && firstQuote != lastQuote) {
                                        FileEntry(
                                            trimmed.substring(firstQuote + 1, lastQuote),
                                            trimmed.substring(lastQuote + 1).trim()
                                        )
                                    } else {
                                        // Fallback: split on whitespace for unquoted filenames
                                        val parts = trimmed.split(Regex("\\s+"))
                                        // Without a quote pair, the second word is the name and
                                        // the last word the type, so FILE game.bin BINARY gives
                                        // game.bin and BINARY. A line with fewer than three words
                                        // becomes an entry named unknown.
                                        if (parts.size >= 3) {
                                            FileEntry(parts[1], parts.last())
                                        } else {
                                            FileEntry("unknown", "BINARY")
                                        }
                                    }
                                    // A new file starts with no open track.
                                    currentTrack = null
                                }

                                trimmed.startsWith("TRACK ", ignoreCase = true) -> {
                                    // Save previous track
                                    currentTrack?.let { track ->
                                        currentFile?.trackList?.add(track)
                                    }
                                    
                                    // Parse new TRACK line
                                    val parts = trimmed.split(Regex("\\s+"))
                                    if (parts.size >= 3) {
                                        // An unparsable number becomes 0 and an unknown mode
                                        // becomes MODE2_2352; index 01 stays at 00:00:00 until an
                                        // INDEX line sets it.
                                        currentTrack = Track(
                                            number = parts.getOrElse(1) { "0" }.toIntOrNull() ?: 0,
                                            trackType = TrackMode.fromString(parts.getOrElse(2) { "" }) ?: TrackMode.MODE2_2352,
                                            index01Msf = MsfTime(0, 0, 0) // Placeholder, will be assigned later
                                        )
                                    }
                                }

                                trimmed.startsWith("INDEX ", ignoreCase = true) -> {
                                    val parts = trimmed.split(Regex("\\s+"))
                                    if (parts.size >= 3) {
                                        // Only INDEX 00 and 01 are stored, and only on an open
                                        // track; other index numbers are ignored.
                                        val indexNum = parts.getOrElse(1) { "0" }.toIntOrNull() ?: 0
                                        // A time that MsfTime.parse rejects is stored as 00:00:00
                                        // instead of aborting the parse.
                                        val indexTime = try {
                                            MsfTime.parse(parts.getOrElse(2) { "00:00:00" })
                                        } catch (_: Exception) {
                                            MsfTime(0, 0, 0)
                                        }

                                        currentTrack?.let { track ->
                                            when (indexNum) {
                                                0 -> track.index00Msf = indexTime
                                                1 -> track.index01Msf = indexTime
                                            }
                                        }
                                    }
                                }
                                // Other commands are ignored
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            
            // Add remaining data
            currentTrack?.let { track ->
                currentFile?.trackList?.add(track)
            }
            // Closes the last track and file, also when reading stopped on an exception.
            currentFile?.let { file ->
                cueSheet.files.add(file)
            }
            
            return cueSheet
        }
    }
}
