/*
 * Runs BravaLor.run, prints any failure's stack trace and returns the outcome as a Result.
 */
package com.torbera.usbfilemanager

import bravalor.BravaLor

private suspend fun runBravaLorCatching(): Result<Unit> {
    val result = runCatching {
        BravaLor.run()
    }
    // The failure is logged but still returned, so the caller decides what to do.
    result.exceptionOrNull()?.printStackTrace()
    return result
}
