/*
 * Completes an image job with one progress report, optional readiness checks and optional
 * verification. A cancel check and a pause wait run before the first stage, after verification and
 * again at the end. Each retry loop only decides whether to try again, so neither a false
 * readiness result nor a failed verification changes the returned SUCCESS.
 */
package com.torbera.commons

import app.resources.OperationCanceledException
import bravalor.ConversionResult
import bravalor.BravaLor
import garvotor.ImageReport
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay

/**
 * Reports a finalizing step, optionally checks readiness and verifies the image, then returns
 * SUCCESS unless it is cancelled or bravaLor is null.
 */
suspend fun finalizeIso(
    bravaLor: Ref.ObjectRef<BravaLor?>,
    totalCopySize: Long,
    splitProgress: Float,
    onProgress: (Map<String, Any>) -> Unit,
    includeRecovery: Boolean,
    verifyAfterWrite: Boolean,
    electoReport: ImageReport
): ConversionResult<Unit> {
    if (IsoUtils.isRunning()) throw OperationCanceledException()
    while (MyApplication.getInstance().paused) delay(100.milliseconds)
    if (bravaLor.element == null) throw Exception("BravaLor is null")
    
    // With 500 bytes written of 1000, and splitProgress 0.5, this is 0.5 × 0.5 × 100 = 25.00. A
    // totalCopySize of 0 gives Infinity, or NaN when nothing has been written.
    val percent = ((IsoUtils.getWrittenBytes().toFloat() / totalCopySize) * splitProgress) * 100.0F
    val title = if (includeRecovery) Utils.getStringResource(R.string.creating_raw_image)
    else Utils.getStringResource(R.string.extracting)
    
    // Locale.US keeps a dot as the decimal separator in totalProgress whatever the device locale.
    onProgress(
        mapOf(
            "title" to title,
            "fileName" to Utils.getStringResource(R.string.finalizing),
            "currentProgress" to "100.00",
            "totalProgress" to String.format(
                Locale.US,
                "%.2f",
                percent
            )
        )
    )
    
    // checkReady is called at most 3 times and stops at the first true result.
    if (verifyAfterWrite) {
        var attempts = 0
        do {
            attempts++
            val ready = IsoUtils.checkReady(electoReport, bravaLor.element!!)
        } while (!ready && attempts < 3)
    }
    
    if (IsoUtils.isRunning()) throw OperationCanceledException()
    while (MyApplication.getInstance().paused) delay(100.milliseconds)
    // Verification runs only for report version 10 or higher that also needs it; the last argument
    // is 50 with recovery, otherwise 100.
    if (electoReport.getVersion() >= 10 && electoReport.needsVerification()) {
        var attempts = 0
        do {
            attempts++
            val verified = IsoUtils.verifyWithProgress(
                bravaLor.element!!,
                electoReport,
                onProgress,
                if (includeRecovery) 50.0F else 100.0F
            )
        } while (!verified && attempts < 3)
        
        if (IsoUtils.isRunning()) throw OperationCanceledException()
        while (MyApplication.getInstance().paused) delay(100.milliseconds)
    }
    
    // This check runs even when verification was skipped, so a cancel raised during readiness
    // checks is still caught.
    if (IsoUtils.isRunning()) throw OperationCanceledException()
    while (MyApplication.getInstance().paused) delay(100.milliseconds)
    return ConversionResult(BravaLor.Status.SUCCESS)
}
