package ps2

import com.google.firebase.crashlytics.FirebaseCrashlytics
import bravalor.BravaLor
import kotlinx.coroutines.CoroutineScope

/**
 * Removes a game from `ul.cfg` by matching title, disc id and index, collects the files
 * used only by the removed game, and writes the updated `ul.cfg`.
 *
 * @param bravaLor BravaLor instance used for reading/writing `ul.cfg`.
 * @param scope Captured coroutine scope (not used here).
 * @param removedGame Configuration of the game being removed.
 * @param exclusiveFiles Mutable set to collect files exclusive to the removed game.
 * @return `false` if `ul.cfg` could not be read, `true` if the game was not found,
 * otherwise the result of writing `ul.cfg`.
 */
suspend fun removeGameWrite(
    bravaLor: BravaLor,
    scope: CoroutineScope,
    removedGame: UlConfiguration,
    exclusiveFiles: MutableSet<String>
): Boolean {
    // Prepare ul.cfg
    try {
        // A failed prepare is only recorded. Reading still goes ahead.
        Ps2Utils.prepareUlCfg(bravaLor)
    } catch (e: Exception) {
        FirebaseCrashlytics.getInstance().recordException(e)
    }

    // Read existing ul.cfg
    val bytes = Ps2Utils.readUlCfg(bravaLor)
    if (bytes == null) {
        FirebaseCrashlytics.getInstance().recordException(Exception("removeGameFromUlFile: failed to read /ul.cfg or file missing"))
        return false
    }

    // Each entry in ul.cfg is 64 bytes long
    val gameCount = bytes.size / 64
    val allGames = mutableListOf<UlConfiguration>()
    // Trailing bytes short of 64 are ignored, so 130 bytes gives 2 entries.
    for (i in 0 until gameCount) {
        // Entries that fail to parse are dropped and are absent from the rewritten file.
        try { allGames.add(UlConfiguration(bytes.copyOfRange(i * 64, (i + 1) * 64))) } catch (_: Exception) {}
    }

    // Find removed index
    val removedIndex = allGames.indexOfFirst { it.title == removedGame.title && it.discId == removedGame.discId && it.index == removedGame.index }
    // When there is no match, the exclusive files are still collected against every listed game,
    // and ul.cfg is left unwritten.
    if (removedIndex == -1) {
        val removedFiles = removedGame.files.toSet()
        val allRemainingFiles = allGames.flatMap { it.files }.toSet()
        exclusiveFiles.addAll(removedFiles.minus(allRemainingFiles))
        return true
    }

    val removed = allGames.removeAt(removedIndex)
    val removedFiles = removed.files.toSet()
    val allRemainingFiles = allGames.flatMap { it.files }.toSet()
    exclusiveFiles.addAll(removedFiles.minus(allRemainingFiles))

    // Write back
    val newSize = allGames.size * 64
    // For example, 3 remaining games give 192 bytes.
    val newBytes = ByteArray(newSize)
    for ((i, g) in allGames.withIndex()) {
        System.arraycopy(g.toBytes(), 0, newBytes, i * 64, 64)
    }
    return Ps2Utils.writeUlCfg(bravaLor, newBytes)
}
