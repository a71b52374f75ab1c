package app.track

/**
 * fileSize stays 0 until updateFileSizes sets it from storage.
 */
data class FileEntry(
    val filename: String,
    val fileType: String,
    val tracks: MutableList<Track> = mutableListOf(),
    var fileSize: Long = 0L,
)
