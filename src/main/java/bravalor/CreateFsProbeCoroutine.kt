/*
 * Detects which file system a block device holds by running detector checks in order, wraps the
 * device in the matching FAT, NTFS or EXT implementation and initializes it before returning it.
 * When no check matches, it waits 200 ms and probes again, returning null after repeated failures.
 */
package bravalor

import app.detect.isExFat
import app.detect.isFat
import app.detect.isFat12
import app.detect.isFat16
import app.detect.isFat32
import app.detect.isNtfs
import app.ext.ExtFileSystem
import app.ext.isExt
import app.fat.FatFileSystem
import app.ntfs.NtfsFileSystem
import kotlinx.coroutines.delay
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import storage.BlockDevice

internal class CreateFsProbeCoroutine(
    private val device: BlockDevice
) {

    suspend operator fun invoke(): BravaLor? {

        var tries = 0

        while (true) {

            val ops = when {

                // The first matching check wins, so the specific FAT variants are tried before
                // the generic isFat.
                isFat12(device) -> FatFileSystem(device, FileSystemType.FAT12)
                isFat16(device) -> FatFileSystem(device, FileSystemType.FAT16)
                isFat32(device) -> FatFileSystem(device, FileSystemType.FAT32)
                isFat(device) -> FatFileSystem(device, FileSystemType.FAT)
                isExFat(device) -> FatFileSystem(device, FileSystemType.EXFAT)
                isNtfs(device) -> NtfsFileSystem(device, FileSystemType.NTFS)
                isExt(device) -> ExtFileSystem(device, FileSystemType.EXT)
                else -> null

            }

            if (ops != null) {

                // Initialization happens before the return, so callers receive a ready file
                // system; an exception thrown here leaves the loop without retrying.
                ops.initialize(device)
                return ops

            }

            // Trace: failures one to five each raise tries to at most 5 and wait 200 ms; the sixth
            // makes tries 6 and returns null, after about one second of waiting.
            tries++

            if (tries > 5) return null

            delay(200.toDuration(DurationUnit.MILLISECONDS))

        }

    }

}
