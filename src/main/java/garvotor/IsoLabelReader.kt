package garvotor

import id.g
import java.io.RandomAccessFile

class IsoLabelReader(
		private val file: RandomAccessFile,
) {
	suspend fun analyze(): String {
		val sectorBuffer = ByteArray(2048)
		var stepIndex = 0L
		var primaryLabel = ""
		var supplementaryLabel = ""
		// Scans the first 256 × 512 bytes, or 128 KiB, in 512-byte steps.
		while (stepIndex < 256) {
			try {
				file.seek(stepIndex * 512)
				// Stops once a full 2048-byte sector no longer fits before the end of the file.
				if (file.filePointer >= 0 && file.filePointer + 2048 <= file.length()) {
					file.read(sectorBuffer)
					// Only a block with the "CD001" signature is a volume descriptor; any other is skipped.
					val descType = if (String(sectorBuffer, 1, 5, Charsets.US_ASCII) == "CD001") sectorBuffer[0] else 0
					// A type byte of 0xFF ends the descriptor set.
					if (descType == 0xFF.toByte()) {
						break
					} else if (descType == 1.toByte()) {
						// Bytes 40–71 are the 32-byte volume identifier.
						primaryLabel = String(
								sectorBuffer.copyOfRange(
										40,
										71 + 1
								),
								g.b
						) // volume name of a primary descriptor
					} else if (descType == 2.toByte()) {
						supplementaryLabel = String(
								sectorBuffer.copyOfRange(
										40,
										71 + 1
								),
								g.c
						) // volume name of a supplementary descriptor
					}
				} else {
					break
				}
				stepIndex++
			} catch (ex: Exception) {
				break
			}
		}
		//Return volume names by priority
		return if (!supplementaryLabel.isBlank()) supplementaryLabel.trim() else if (!primaryLabel.isBlank()) primaryLabel.trim() else ""
	}
}
