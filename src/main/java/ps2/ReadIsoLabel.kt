/*
 * Finds an ISO image's volume label by scanning its first sectors for ISO 9660 volume descriptors.
 * When the file can't be resolved or no label turns up, it falls back to the file name without a
 * .iso ending if stripIso is set, or to an empty string otherwise.
 */
package ps2

import bravalor.BravaLor

/** Reads and returns a cleaned volume label for the given ISO path using the provided BravaLor. */
private suspend fun readIsoLabel(
    path: String,
    bravaLor: BravaLor,
    stripIso: Boolean
): String {
    var pvd = ""
    var svd = ""
    val sectorSize = 2048
    val buf = ByteArray(sectorSize)
    // Example: "/games/Demo.ISO" gives the name "Demo.ISO", which becomes "Demo" when stripped.
    val name = path.substringAfterLast("/")
    val file = bravaLor.resolveFile(path).value
    if (file == null) {
        // File not resolved: fall back to the file name
        return if (stripIso) if (name.endsWith(".iso", ignoreCase = true)) name.substringBeforeLast('.') else name else ""
    }
    try {
        val sizeBytes = file.fileSize
        // Scans the start of the image in 512-byte steps
        for (sec in 0 until 256) {
            // Offsets advance by 512 while each read takes 2048 bytes, so windows overlap. The
            // standard first descriptor at 32768 (16 × 2048) is reached at sec = 64.
            val startOffset = sec * 512L
            // Stops once a full 2048-byte window would pass the file's end; the 256 steps cover at
            // most the first 132608 bytes.
            if (startOffset + buf.size > sizeBytes) break

            val read = file.pread(startOffset, buf)
            // A short read skips this offset instead of ending the scan.
            if (read < buf.size) continue

            // Bytes are signed, so a type byte of 0xFF reads as -1. Only a block with the "CD001"
            // signature is a volume descriptor; any other block is skipped.
            val descType = if (String(buf, 1, 5, Charsets.US_ASCII) == "CD001") buf[0].toInt() else 0
            // Volume descriptor set terminator (0xFF)
            if (descType == -1) break
            // The label is the 32 bytes at offset 40; a later descriptor of the same type
            // overwrites it.
            if (descType == 1) {
                // Primary Volume Descriptor
                pvd = String(buf.copyOfRange(40, 72), Charsets.UTF_8)
            } else if (descType == 2) {
                // Supplementary Volume Descriptor (Joliet)
                svd = String(buf.copyOfRange(40, 72), Charsets.UTF_16)
            }
        }
    } catch (_: Exception) {
    } finally {
        // The file is closed on every path, and a scan error keeps any labels already found.
        try {
            file.close()
        } catch (_: Exception) {
        }
    }
    // The Joliet label wins over the primary one. Blank labels fall back to the file name, or to
    // "" when stripIso is false.
    return when {
        svd.isNotBlank() -> svd.trim()
        pvd.isNotBlank() -> pvd.trim()
        stripIso -> if (name.endsWith(".iso", ignoreCase = true)) name.substringBeforeLast('.') else name
        else -> ""
    }
}
