package app.filesystem.utils

import android.webkit.MimeTypeMap
import java.nio.ByteBuffer

// Size Constants
const val KIB = 1024
const val MIB = 1024 * KIB
const val GIB = 1024 * MIB
/**
 * The Long literal keeps 1024 * GIB from overflowing Int.
 */
const val TIB = 1024L * GIB

/**
 * Equals 2199023255040 bytes.
 */
const val MAX_SIZE_LIMIT: Long = 2 * TIB - 512 // 512 bytes below 2 TiB
const val MAX_SIZE_DEFAULT: Long = MAX_SIZE_LIMIT

// Data Extraction Extension Functions
fun ByteBuffer.readFixedString(length: Int): String {
    val bytes = ByteArray(length)
    get(bytes)
    // Only trailing nulls are removed; leading or embedded ones stay.
    return String(bytes, Charsets.US_ASCII).trimEnd('\u0000')
}

fun ByteBuffer.readCString(): String {
    val sb = StringBuilder()
    while (true) {
        val b = get()
        // Throws BufferUnderflowException if no zero byte remains.
        if (b.toInt() == 0) break // Stop at null character
        sb.append(b.toInt().toChar())
    }
    return sb.toString()
}

// Byte Array Search Extension Functions
fun ByteArray.indexOf(sequence: ByteArray): Int {
    // A sequence longer than the array gives -1; an empty one matches at 0.
    for (i in 0..this.size - sequence.size) {
        if (this.matchesAt(i, sequence)) return i
    }
    return -1
}

fun ByteArray.matchesAt(startIndex: Int, target: ByteArray): Boolean {
    return target.indices.all { this[startIndex + it] == target[it] }
}

// Data Writing Extension Functions
fun ByteBuffer.putFixedString(str: String, length: Int) {
    val bytes = str.toByteArray(Charsets.US_ASCII)
    when {
        // A truncated string keeps no null terminator.
        bytes.size >= length -> put(bytes, 0, length) // Truncate if too long
        else -> {
            put(bytes) // Put actual string bytes
            put(ByteArray(length - bytes.size)) // Pad with nulls
        }
    }
}

fun ByteBuffer.putCString(str: String) {
    val bytes = str.toByteArray(Charsets.US_ASCII)
    put(bytes)
    put(0) // Null terminator
}

// Quick File MIME Type Resolution Function
fun getMimeType(url: String?): String {
    val extension = MimeTypeMap.getFileExtensionFromUrl(url)
    return extension?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) } ?: "*/*"
}
