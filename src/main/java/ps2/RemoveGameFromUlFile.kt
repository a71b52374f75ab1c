package ps2

import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope

class RemoveGameFromUlFile(
    private val ul: UlConfiguration,
    private val bravaLor: BravaLor,
) {
    /**
     * Removes the game's entry from the UL config file under lock and, on success,
     * deletes the files collected for cleanup afterwards.
     *
     * @return `true` when the UL config write succeeded (file cleanup is best‑effort).
     */
    suspend operator fun invoke(scope: CoroutineScope): Boolean {
        return try {
            // Filled by the write step and read only after it reports success, so a failed write
            // never deletes any files.
            val artFilesForCleanup = mutableSetOf<String>()
            val success = writeUlCfgLocked(
                RemoveGameWriteCoroutine(
                    bravaLor = bravaLor,
                    removeGameCoroutine = scope,
                    ul = ul,
                    artFilesForCleanup = artFilesForCleanup
                )
            )
            if (!success) {
                FirebaseCrashlytics.getInstance()
                    .recordException(Exception("removeGameFromUlFile: writeUlCfgLocked failed for title=${ul.title}"))
                return false
            }

            // Each delete is wrapped separately, so one failing file neither stops the rest nor
            // changes the result.
            artFilesForCleanup.forEach { fileName ->
                runCatching { bravaLor.deleteFile("/$fileName") }
            }
            true
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            false
        }
    }
}
