/*
 * Returns true at once if the server is alive. Otherwise it unmounts, reinitialises on the open
 * device, remounts if it was mounted and reopens files with a nonzero file reference. It returns
 * false when no device is open or any step throws an Exception.
 */
package com.torbera.filesystems.fs.ntfs

import app.resources.ResourceException
import kotlinx.coroutines.CoroutineScope

internal suspend fun Ntfs.checkWorker(): Boolean {
    if (isServerAlive()) {
        return true
    }
    val mounted = isMounted()
    // Mount state and the open files are captured before unmount so they can be restored
    // afterwards.
    val opened = openFiles.values.toList()
    unmount()
    try {
        val device = getOpenDevice() ?: return false
        init(device)
        if (mounted && !mount()) {
            return false
        }
        opened.filter { it.fileReference != 0L }.forEach { ntfsFile ->
            ntfsFile.reopen()
        }
        return true
    } catch (e: Exception) {
        return false
    } catch (t: Throwable) {
        throw ResourceException(null)
    }
}

internal class CheckWorker : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean = Ntfs.checkWorker()
}
