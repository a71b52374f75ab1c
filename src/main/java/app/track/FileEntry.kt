/*
 * Holds one FILE entry of a cue sheet: its name, type string, tracks and byte size.
 */
package app.track

data class FileEntry(
    val name: String,
    val fileType: String,
    val trackList: MutableList<Track> = mutableListOf(),
    var fileSize: Long = 0L,
)
