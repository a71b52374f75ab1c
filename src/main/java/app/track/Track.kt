package app.track

// Track entry with its INDEX 01 and optional INDEX 00 positions
data class Track(
    val number: Int,
    val trackType: TrackMode,
    var index01Msf: MsfTime,
    var index00Msf: MsfTime? = null
)
