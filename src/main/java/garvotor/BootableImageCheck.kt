/*
 * Reports whether the two bytes at offset 510 of the buffer equal bootSignature.
 */
package garvotor

import java.nio.ByteBuffer

class BootableImageCheck(
		private val buffer: ByteBuffer,
) {
	suspend fun analyze(): Boolean {
		val data = ByteArray(2)
		buffer.position(510)
		if (buffer.remaining() < 2) {
			return false
		}
		buffer.get(data)
		return data.contentEquals(bootSignature)
	}
}
