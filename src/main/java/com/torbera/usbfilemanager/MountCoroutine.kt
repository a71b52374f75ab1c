/*
 * Mounts a partition while a progress dialog is shown. The dialog is shown and attached first, and
 * then the mount runs on the IO dispatcher. Every exception or error is printed and sent to
 * Crashlytics rather than passed to the caller.
 */
package com.torbera.usbfilemanager

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.torbera.commons.R
import com.torbera.commons.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

suspend fun FileManagerFragment.mountCoroutine(partitionIndex: Int) = coroutineScope {
    try {
        viewModel.progressDialog.showDialog(
            Utils.getStringResource(R.string.mounting),
            Utils.getStringResource(R.string.please_wait)
        )
        // Without a fragment manager the dialog is not attached, but mounting still goes ahead.
        fragmentManagerOrNull()?.let {
            viewModel.progressDialog.attach(it, viewModel.progressDialog::class.java.name)
        }

        // Mounting work runs away from the main thread while the progress dialog is shown
        withContext(Dispatchers.IO) {
            showMountedPartitions(partitionIndex)
        }
    } catch (ex: Exception) {
        FirebaseCrashlytics.getInstance().recordException(ex)
        ex.printStackTrace()
    } catch (e: OutOfMemoryError) {
        e.printStackTrace()
        FirebaseCrashlytics.getInstance().recordException(e)
    } catch (e: Error) {
        e.printStackTrace()
        FirebaseCrashlytics.getInstance().recordException(e)
    }
}
