package com.torbera.filesystems.fs.ntfs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

// Polls until the NTFS server reports that it is running.
private suspend fun init() {
    // Never times out; only cancelling the calling coroutine ends this wait.
    while (!Ntfs.isServerAlive()) {
        delay(100.milliseconds)
    }
}

internal class InitWait : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = init()
}
