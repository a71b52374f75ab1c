/*
 * Reads the XML data of the image's /sources/boot.wim through WimLib and passes non-empty XML to
 * imageReport.parseWindowsXml. It returns true only when that entry exists and no throwable
 * occurs, and it calls WimLib.globalCleanup on every exit path.
 */
package garvotor

import com.torbera.filesystems.windows.WimLib
import com.torbera.filesystems.windows.WimLibIO
import storage.RangedBlockDevice

class WindowsDataAnalysis(
		private val garvoTor: GarvoTor,
		private val imageReport: ImageReport,
) {
	suspend fun analyze(): Boolean {
		try {
			val bootwim = garvoTor.getEntry("/sources/boot.wim")
			if (bootwim == null) {
				WimLib.globalCleanup()
				return false
			}
			val bootWimDevice = RangedBlockDevice(
					garvoTor.uriRandomAccess,
					bootwim.offset,
					bootwim.size
			)
			// The entry's byte range is registered under the same name that openWim is given
			// below.
			WimLibIO.registerFile("boot.wim", bootWimDevice)
			WimLib.globalInit()
			val xmlData = WimLib.openWim("boot.wim").use { image ->
				WimLib.getXmlData(image)
			}
			if (xmlData != null && xmlData.isNotEmpty()) {
				imageReport.parseWindowsXml(xmlData)
			}
		} catch (ignored: Throwable) {
			WimLib.globalCleanup()
			return false
		}
		WimLib.globalCleanup()
		return true
	}
}
