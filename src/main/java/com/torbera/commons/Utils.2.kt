package com.torbera.commons

import android.app.Activity
import android.content.Intent
import com.google.firebase.crashlytics.FirebaseCrashlytics
import bravalor.ConversionResult
import bravalor.BravaLor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import storage.UriBlockDevice

// Checks the files picked for a multi-file request and reports the outcome on the main thread
suspend fun ClipDataPickCoroutine(resultCode: Int, data: Intent?) {
    val dialog = ProgressDialog.create()
    try {
        when (resultCode) {
            Activity.RESULT_OK -> {
                if (data == null) {
                    // Notifiers are launched on Main without being awaited, so the dialog may be
                    // dismissed before they run.
                    CoroutineScope(Dispatchers.Main).launch {
                        MultiFileNoDataNotifier()
                    }
                    return
                }
                try {
                    dialog.showDialog(
                        Utils.getStringResource(R.string.loading),
                        Utils.getStringResource(R.string.please_wait)
                    )
                    dialog.show(MyMainActivity.activity!!.supportFragmentManager, null)
                } catch (e: Throwable) {
                    // Showing the progress dialog is best-effort
                }
            }
            else -> {
                CoroutineScope(Dispatchers.Main).launch {
                    MultiFileCancelNotifier()
                }
                return
            }
        }
        // data is non-null here: every path that gets this far passed the RESULT_OK null check,
        // and all other branches return.
        val clipData = data.clipData
        if (clipData != null) {
            val array = arrayListOf<UriBlockDevice>()
            for (i in 0 until clipData.itemCount) {
                val item = clipData.getItemAt(i)
                Utils.grantUriAccess(
                    MyApplication.application,
                    data,
                    item.uri,
                    true
                )
                try {
                    val writePermission = Utils.itemsMode == "rw"
                    val readPermission = Utils.itemsMode == "r"
                    val blockDevice = UriBlockDevice(
                        MyApplication.application,
                        item.uri,
                        Utils.itemsMode
                    )
                    // Both checks apply only for modes "rw" and "r". Any other itemsMode accepts
                    // the device unchecked.
                    if (!blockDevice.isReadChannelOpen && (writePermission || readPermission))
                        throw SecurityException("File cannot be read")
                    if (!blockDevice.isWriteChannelOpen && writePermission)
                        throw SecurityException("File cannot be written")
                    array.add(blockDevice)
                } catch (e: Throwable) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    CoroutineScope(Dispatchers.Main).launch {
                        MultiFileErrorMessageNotifier(e)
                    }
                    // A single failing item abandons the whole pick. Devices already collected in
                    // array are never passed on.
                    return
                }
            }
            // This can only be empty when clipData has zero items, because any failing item
            // returns early.
            if (array.isEmpty())
                CoroutineScope(Dispatchers.Main).launch {
                    MultiFileNoSelectionNotifier()
                }
            else
                CoroutineScope(Dispatchers.Main).launch {
                    MultiFileSuccessNotifier(array)
                }
        } else if (data.data == null) {
            CoroutineScope(Dispatchers.Main).launch {
                MultiFileEmptyClipDataNotifier()
            }
        } else {
            try {
                val uri = data.data
                Utils.grantUriAccess(
                    MyApplication.application,
                    data,
                    uri!!,
                    true
                )
                val writePermission = Utils.itemsMode == "rw"
                val readPermission = Utils.itemsMode == "r"
                val blockDevice = UriBlockDevice(
                    MyApplication.application,
                    uri,
                    Utils.itemsMode
                )
                if (!blockDevice.isReadChannelOpen && (writePermission || readPermission))
                    throw SecurityException("File cannot be read")
                if (!blockDevice.isWriteChannelOpen && writePermission)
                    throw SecurityException("File cannot be written")
                CoroutineScope(Dispatchers.Main).launch {
                    MultiFileSingleItemSuccessNotifier(blockDevice)
                }
            } catch (e: Throwable) {
                FirebaseCrashlytics.getInstance().recordException(e)
                CoroutineScope(Dispatchers.Main).launch {
                    // A single-URI failure goes straight to itemsCallback with FAILED status, not
                    // through a notifier. It falls back to a generic message when the exception
                    // has none.
                    Utils.itemsCallback?.invoke(ConversionResult(
                        BravaLor.BravaLorStatus.FAILED,
                        null,
                        e.message ?: "An error occurred"
                    ))
                }
            }
        }
    } catch (e: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(e)
        CoroutineScope(Dispatchers.Main).launch {
            MultiFileThrowableNotifier(e)
        }
    } finally {
        // This runs on every exit, including the early returns and cancellation where the dialog
        // was never shown.
        try {
            dialog.dismiss()
        } catch (e: Throwable) {
            // Dismissing the progress dialog is best-effort
        }
    }
}

/**
 * A null callback makes this a no-op.
 */
suspend fun AlertFirstCallbackCoroutine(callback: (suspend () -> Unit)?) {
    callback?.invoke()
}

suspend fun AlertSecondCallbackCoroutine(callback: (suspend () -> Unit)?) {
    callback?.invoke()
}
