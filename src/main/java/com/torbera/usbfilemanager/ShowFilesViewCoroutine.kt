/*
 * Shows only the file list and hides the no-device, partition, no-partition and please-wait views.
 */
package com.torbera.usbfilemanager

import android.view.View
import kotlinx.coroutines.coroutineScope

suspend fun FileManagerFragment.showFilesViewCoroutine() = coroutineScope {
    tvNoDevice.visibility = View.GONE
    filesView.visibility = View.VISIBLE
    partitionsView.visibility = View.GONE
    tvNoPartitions.visibility = View.GONE
    tvPleaseWait.visibility = View.GONE
}
