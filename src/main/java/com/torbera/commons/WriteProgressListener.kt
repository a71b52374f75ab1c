/*
 * Turns write callbacks into progress maps holding a title, a percentage string and a speed, and
 * passes them to onProgress. Byte counts and report times live in IsoUtils, not in the listener.
 * onBytesWritten stores the written total that onUpdate later reads, and it throttles reports
 * against the last stored time.
 */
package com.torbera.commons

import progress.ProgressCallback
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

class WriteProgressListener(
    private val totalBytes: Long,
    private val onProgress: (Map<String, Any>) -> Unit
) : ProgressCallback() {
    override fun onComplete() {
        val result = mapOf(
            "title" to AppContextHolder.getStringResource(R.string.writing),
            "totalProgress" to "100.00",
            "speed" to 0L
        )
        onProgress(result)
    }

    override fun onUpdate(bytesWritten: Long) {
        // Reads the count stored by onBytesWritten, not its argument. max(totalBytes, 1) avoids
        // dividing by zero. For example, 512 of 2048 bytes gives "25.00".
        val progress = ((IsoUtils.getWrittenBytes().toFloat() / max(totalBytes, 1L)) * 100f)
        val roundedTotalProgress = String.format(Locale.US, "%.2f", progress)
        val result = mapOf(
            "title" to AppContextHolder.getStringResource(R.string.writing),
            "totalProgress" to roundedTotalProgress,
            "speed" to 0L
        )
        onProgress(result)
    }

    override fun onBytesWritten(bytesWritten: Long) {
        IsoUtils.setWrittenBytes(bytesWritten)
        val progress = (bytesWritten.toFloat() / max(totalBytes.toFloat(), 1f)) * 100f
        val currentTime = System.currentTimeMillis()
        val elapsed = currentTime - IsoUtils.getLastUpdateTime()
        // Report at most every 500 ms; speed is measured over the bytes written since the last report
        if (elapsed >= 500) {
            val speed = IsoUtils.computeRate(bytesWritten - IsoUtils.getLastWrittenBytes(), elapsed)
            // Capping at 99.99 leaves "100.00" to onComplete alone, so a finished write that is
            // not yet complete shows "99.99".
            val roundedProgress = String.format(Locale.US, "%.2f", min(progress, 99.99f))

            val result = mapOf(
                "title" to AppContextHolder.getStringResource(R.string.writing),
                "totalProgress" to roundedProgress,
                "speed" to speed
            )
            onProgress(result)
            // Storing the time and byte count sets the baseline for the next interval. For
            // example, 10485760 bytes written 500 ms later calls computeRate(10485760, 500).
            IsoUtils.setLastUpdateTime(currentTime)
            IsoUtils.setLastWrittenBytes(bytesWritten)
        }
    }
}
