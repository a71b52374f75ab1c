/*
 * Shows a failure dialog and records it in USB's shared references, so USB.reset can later dismiss
 * it and clear the shown flag.
 */
package com.torbera.commons

import android.app.AlertDialog

suspend fun showTrackedFailureDialog(failureDialogBuilder: AlertDialog.Builder) {
    try {
        // The shown flag is set only after show() returns; errors are ignored.
        USB.failureDialogRef().set(failureDialogBuilder.show())
        USB.failureDialogShown().set(true)
    }
    catch (_: Throwable) {

    }
}
