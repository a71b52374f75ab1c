/*
 * Shows a failure message with a single OK button on the current activity, on the main thread;
 * back and outside taps do not close it. With no live activity, the shown flag and dialog
 * reference in USB are cleared and USB.onFailureDialogSkipped runs instead. Dismiss or cancel
 * clears the same state.
 */
package com.torbera.commons

import android.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

public suspend fun showFailureDialog(msg: String) {
    try {
        val activity = MyMainActivity.currentActivity()
        if (activity == null || activity.isFinishing || activity.isDestroyed ){
            USB.failureDialogShown().set(false)
            USB.failureDialogRef().set(null)
            USB.onFailureDialogSkipped()
            return
        }
        val failureDialogBuilder = AlertDialog.Builder(activity, R.style.MyDialogTheme)
            .setCancelable(false).setPositiveButton(
                Utils.getStringResource(
                    R.string.ok
                )
            ) { dialog,_ ->try {
                dialog.dismiss()
            }
            catch (t: Throwable) {

            }
            }
            .setMessage(msg).
            setOnDismissListener { _ ->
                USB.failureDialogShown().set(false)
                USB.failureDialogRef().set(null)
            }
            .setOnCancelListener { _ ->
                USB.failureDialogShown().set(false)
                USB.failureDialogRef().set(null)
            }
            // Only the show step moves to Dispatchers.Main.
            withContext(Dispatchers.Main) {
            showTrackedFailureDialog(failureDialogBuilder)
        }
    }
    catch (t: Throwable) {
        t.printStackTrace()
    }
}
