/*
 * Stops the NTFS server on the IO dispatcher, wrapped as a suspend function object by StopWorker.
 */
package com.torbera.filesystems.fs.ntfs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun stopWorker() = withContext(Dispatchers.IO) {
    try {
        if (!Ntfs.isServerAlive()) {
            Ntfs.serverProcess = null
            return@withContext
        }

        Ntfs.killServers()

        // A known pid is killed through Android's process API; otherwise the Process handle is
        // destroyed directly.
        val pid = Ntfs.getProcessPid(Ntfs.serverProcess)
        if (pid != null) {
            android.os.Process.killProcess(pid)
        } else {
            Ntfs.serverProcess?.destroy()
        }
    } catch (e: Exception) {
        Ntfs.serverProcess?.destroy()
    } finally {
        // Runs on every path, including the early return and any caught exception, so the handle
        // is always cleared.
        Ntfs.serverProcess = null
    }
}

internal class StopWorker : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = stopWorker()
}
