/*
 * Inspects a block device image and fills an ImageReport with a label, size and flags, returning a
 * GarvoTor reader only when the image opens as an ISO or UDF archive with entries. analyze runs
 * its checks in a fixed order: read the label, probe the device, test bootability, then load the
 * image as an archive. Each early exit sets report fields and returns null. A returned reader is
 * left open, and invoke lets the class serve as a suspend block on a CoroutineScope by delegating
 * to analyze.
 */
package garvotor

import android.app.Application
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.torbera.sevenzipjbinding.ArchiveFormat
import fs.FsResult
import kotlinx.coroutines.CoroutineScope
import storage.UriBlockDevice
import java.io.File

class AnalyzeImageContinuation(private val app: Application, private val report: ImageReport, private val device: UriBlockDevice) : suspend (CoroutineScope) -> GarvoTor? {

    suspend fun analyze(): GarvoTor? {
        var reader: GarvoTor? = null
        try {
            // Each call deletes and recreates cacheDir/temp, so anything left from an earlier run
            // is discarded.
            val tempDir = File(app.cacheDir, "temp")
            tempDir.deleteRecursively()
            if (!tempDir.exists()) {
                tempDir.mkdirs()
            }
            var label = ""
            // If reading the label fails, the error is ignored and the label stays empty.
            try {
                label = stripNonPrintable(report.readLabel(device))
            } catch (e: Exception) {
            }
            report.label = label
            // Probe errors are swallowed so analysis can continue with the bootable check.
            try {
                report.probeDevice(device)
                if (report.isFlagged) {
                    report.flagA = true
                    report.size = device.length()
                    if (report.label.isEmpty()) {
                        report.label = device.getFileName()
                    }
                    return null
                }
            } catch (e: Exception) {
            }
            if (report.checkBootable(device)) {
                // Only a positive size sets flags A and B, but every bootable device returns null.
                // The size is the larger of the two values, so 700 read against a length of 750
                // gives 750.
                val len = FsResult.readSize(device)
                if (len != null && len > 0) {
                    report.flagA = true
                    report.flagB = true
                    report.size = Math.max(len, device.length())
                    if (report.label.isEmpty()) {
                        report.label = device.getFileName()
                    }
                }
                return null
            }
            reader = GarvoTor.loadIsoFile(device)
            if (reader != null) {
                // HFS, APM and APFS archives are closed, marked with flagC and end the analysis.
                // Any other format except ISO or UDF is closed and dropped, which leads to the
                // device scan below.
                if (reader.archive?.archiveFormat == ArchiveFormat.HFS
                        || reader.archive?.archiveFormat == ArchiveFormat.APM
                        || reader.archive?.archiveFormat == ArchiveFormat.APFS) {
                    reader.close()
                    report.flagA = true
                    report.flagC = true
                    if (report.label.isEmpty()) {
                        report.label = device.getFileName()
                    }
                    return null
                } else if (reader.archive?.archiveFormat != ArchiveFormat.ISO
                        && reader.archive?.archiveFormat != ArchiveFormat.UDF) {
                    reader.close()
                    reader = null
                }
            }
            if (reader != null && reader.entries.isNotEmpty()) {
                report.flagD = true
                // For a single-entry archive, if tracking is enabled after processSingleEntry, the
                // reader is closed and null is returned.
                if (reader.entries.size == 1) {
                    report.processSingleEntry(reader)
                    if (report.isTrackingEnabled) {
                        report.flagA = true
                        reader.close()
                        return null
                    }
                }
            } else {
                if (!report.isFlagged) {
                    report.scanDevice(device)
                    if (report.isTrackingEnabled) {
                        report.flagA = true
                    }
                }
                reader?.close()
                return null
            }

            val tree = reader!!.entries

            // A size that throws counts as 0 and is recorded in Crashlytics.
            val isoEntries = tree.indices.filter { tree[it].skipped == false }
            for (entryIndex in isoEntries) {
                if (!tree[entryIndex].skipped) {
                    report.size += try {
                        tree[entryIndex].size
                    } catch (e: Exception) {
                        FirebaseCrashlytics.getInstance().recordException(e)
                        0L
                    }
                }
            }
            for (item in tree) {
                if (!item.skipped) {
                    report.extractEntry(item)
                }
            }

            if (!report.isTracking) {
                return reader
            }
            // Try the check up to three times
            for (i in 0..2) {
                if (report.checkEntry(reader)) {
                    break
                }
            }
            return reader
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
            report.flagC = false
            reader?.close()
        }
        return null

    }

    override suspend fun invoke(scope: CoroutineScope): GarvoTor? = analyze()
}
