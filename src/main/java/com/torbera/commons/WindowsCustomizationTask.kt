/*
 * Applies Windows customization to an image through WindowsCustomizer and reports progress as 0
 * before the work and 100 after it. The architecture comes from the report's code, and a bit mask
 * is built from the report's options. The app cache directory is passed along as a temporary
 * directory. Any Exception, Error or Throwable is printed, recorded in Crashlytics and returned as
 * false.
 */
package com.torbera.commons

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.torbera.filesystems.windows.WindowsCustomizer
import bravalor.BravaLor
import garvotor.ImageReport
import arch.Arch
import java.util.Locale

suspend fun windowsCustomizationTask(
    onProgress: (Map<String, Any>) -> Unit,
    totalProgress: Float,
    imageReport: ImageReport,
    bravaLor: BravaLor
): Boolean {
    // The cache directory is created if it is missing, before the customizer receives it.
    val tempDir = MyApplication.getInstance().cacheDir
    if (!tempDir.exists()) tempDir.mkdirs()

    return try {
        // Locale.US keeps a dot as the decimal separator, so 42.5 is formatted as "42.50".
        onProgress(mapOf("title" to "Applying Windows Customization", "currentProgress" to "00.00", "totalProgress" to String.format(Locale.US, "%.2f", totalProgress)))

        // If no Arch entry matches the report's code, AMD64 is used.
        val windowsArch = Arch.entries.find { it.getCode() == imageReport.getWindowsArchCode() } ?: Arch.AMD64
        // Collect the selected customization options into a bit mask
        var flags = 0
        // The bits are ORed together; for example, option 1 plus an enabled user gives 1 or 16 =
        // 17.
        if (imageReport.isCustomizationFlag1()) flags = flags or 1
        if (imageReport.isCustomizationFlag2()) flags = flags or 2
        var user = ""
        if (imageReport.isUserEnabled()) {
            flags = flags or 16
            // A blank name becomes "User"; when the user option is off, user stays empty and bit
            // 16 stays clear.
            user = imageReport.getUserName().ifBlank { "User" }
        }
        if (imageReport.isCustomizationFlag8()) flags = flags or 8
        if (imageReport.isCustomizationFlag4()) flags = flags or 4
        if (imageReport.isCustomizationFlag64()) flags = flags or 64

        // This result is returned only if the final progress callback does not throw.
        val success = WindowsCustomizer.applyCustomization(bravaLor, windowsArch, flags, user, tempDir)

        onProgress(mapOf("title" to "Applying Windows Customization", "currentProgress" to "100.00", "totalProgress" to String.format(Locale.US, "%.2f", totalProgress)))
        success
    } catch (e: Exception) {
        e.printStackTrace()
        FirebaseCrashlytics.getInstance().recordException(e)
        false
    } catch (e: Error) {
        e.printStackTrace()
        FirebaseCrashlytics.getInstance().recordException(e)
        false
    } catch (e: Throwable) {
        e.printStackTrace()
        FirebaseCrashlytics.getInstance().recordException(e)
        false
    }
}
