/*
 * Copies the first 512 bytes of the archive's only item into a buffer and lets imageReport judge
 * them bootable. When imageReport then reports a boot sector, it passes the item's size to
 * verifyBootSize. An exception escaping the inner catches marks the image not bootable.
 */
package garvotor

import java.nio.ByteBuffer

class BootableIsoAnalysis(
		private val garvoTor: GarvoTor,
		private val imageReport: ImageReport,
) {
	suspend fun analyze() {
		val readBuffer = ByteBuffer.allocate(512)
		// Images whose archive does not hold exactly one entry are reported not bootable.
		if (garvoTor.entries.size != 1) {
			imageReport.updateBootable(false)
			return
		}
		try {
			try {
				val archiveReader = garvoTor.getArchiveReader()
				archiveReader?.simpleInterface?.archiveItems?.get(0)?.extractSlow { data ->
					return@extractSlow fillBuffer(readBuffer, data)
				}
			} catch (ignored: Exception) {
			}
			imageReport.updateBootable(imageReport.analyzeBuffer(readBuffer))
			if (imageReport.hasBootSector()) {
				var size = 0L
				try {
					val archiveReader = garvoTor.getArchiveReader()
					size = archiveReader?.simpleInterface?.archiveItems?.get(0)?.size ?: 0L
					// A negative reported size is clamped to 0 before verifyBootSize sees it.
					if (size < 0) {
						size = 0
					}
				} catch (ignored: Exception) {
				}
				imageReport.verifyBootSize(size)
			}
			try {
				garvoTor.getArchiveReader()?.close()
			} catch (ignored: Exception) {
			}
		} catch (ex: Exception) {
			imageReport.updateBootable(false)
		}
	}

	// Stops the extraction by throwing once the buffer is full
	@Throws(Exception::class)
	private fun fillBuffer(buffer: ByteBuffer, data: ByteArray): Int {
		buffer.put(data, 0, buffer.remaining().coerceAtMost(data.size))
		if (buffer.remaining() <= 0) {
			// Flipping lets analyzeBuffer read the bytes from position 0; the throw that follows
			// is caught by the empty catch around extractSlow.
			buffer.flip()
			throw Exception("exit")
		}
		return data.size
	}
}
