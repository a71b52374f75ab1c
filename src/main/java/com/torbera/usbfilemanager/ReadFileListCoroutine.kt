package com.torbera.usbfilemanager

import bravalor.ConversionResult
import bravalor.UsbFile
import kotlinx.coroutines.coroutineScope
import java.util.ArrayList

/**
 * Lists the current path with the open file system. Returns null when no file system is open.
 */
suspend fun FileManagerFragment.readFileListCoroutine(): ConversionResult<ArrayList<UsbFile>>? = coroutineScope {
    model.bravaLor?.let {
        val currentDir = model.currentPath
        return@coroutineScope it.listFiles(currentDir)
    }
    return@coroutineScope null
}
