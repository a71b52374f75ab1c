package com.torbera.commons

import android.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

public suspend fun showFailureDialog(msg: String) {
    try {
        val a = MyMainActivity.currentActivity()
        // With no live activity nothing is shown; the shown flag and reference are reset and the
        // skip is reported.
        if (a == null || a.isFinishing || a.isDestroyed ){
            USB.failureDialogShown().set(false)
            USB.failureDialogRef().set(null)
            USB.onFailureDialogSkipped()
            return
        }
        // Dismiss and cancel both clear the shown flag and reference; since it is not cancelable,
        // the dialog closes through OK.
        val tm = AlertDialog.Builder(a, R.style.MyDialogTheme)
            .setCancelable(false).setPositiveButton(
                Utils.getStringResource(
                    R.string.ok
                )
            ) { a,b ->try {
                a.dismiss()
            }
            catch (t: Throwable) {

            }
            }
            .setMessage(msg).
            setOnDismissListener { a ->
                USB.failureDialogShown().set(false)
                USB.failureDialogRef().set(null)
            }
            .setOnCancelListener { a ->
                USB.failureDialogShown().set(false)
                USB.failureDialogRef().set(null)
            }
            // The dialog is shown on the main thread.
            withContext(Dispatchers.Main) {
            showTrackedFailureDialog(tm)
        }
    }
    catch (t: Throwable) {
        t.printStackTrace()
    }
}
