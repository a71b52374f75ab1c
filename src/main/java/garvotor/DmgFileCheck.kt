/*
 * Reports whether kolyMagic appears in the last 512 bytes of the device; devices under 512 bytes,
 * reads shorter than kolyMagic and any exception give false.
 */
package garvotor

import app.filesystem.utils.indexOf
import storage.UriBlockDevice
import kotlin.math.min

class DmgFileCheck(
		private val file: UriBlockDevice,
) {
	suspend fun analyze(): Boolean {
		return try {
			val length = file.length()
			if (length >= 512L) {
				val size = min(512L, length).toInt()
				val buffer = ByteArray(size)
				file.seek(length - size)
				if (file.read(buffer) >= kolyMagic.size) {
					return indexOf(buffer, kolyMagic) >= 0
				}
				return false
			}
			false
		} catch (ex: Exception) {
			false
		}
	}
}
