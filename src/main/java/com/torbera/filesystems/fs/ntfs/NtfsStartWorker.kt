package com.torbera.filesystems.fs.ntfs

import android.content.Context

private suspend fun startNtfsService(context: Context, command: String, values: IntArray, flag: Boolean): IntArray {
    // Arguments and result pass through to Ntfs.runWorker unchanged.
    return Ntfs.runWorker(context, command, values, flag)
}
