/*
 * Waits for a pending connection attempt while watching the server process. If the attempt
 * completes, its pair is returned; if the server dies first, the attempt is cancelled and null is
 * returned.
 */
package com.torbera.filesystems.fs.ntfs

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

// Polls the connection attempt, giving up when the server process is no longer alive
internal suspend fun Ntfs.awaitConnection(attempt: Deferred<Pair<Int,Int>>): Pair<Int,Int>? {
    // Liveness is checked every 100 ms, so a dead process ends the wait before the caller's
    // timeout.
    while (!attempt.isCompleted){
        if(!isServerAlive()) {
            attempt.cancel()
            return null
        }
        delay(100.milliseconds)
    }
    // The attempt has completed at this point, so await returns at once, or rethrows the attempt's
    // failure or cancellation.
    return attempt.await()
}
