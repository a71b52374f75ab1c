/*
 * Asks the user to confirm cancelling the export and, on confirmation, sets the second cancel flag
 * through the shared ref.
 */
package com.torbera.usbfilemanager

import com.torbera.commons.R
import com.torbera.commons.Utils
import kotlin.jvm.internal.Ref

/**
 * Same prompt as the first dialog, but the confirm callback sets the second flag instead.
 */
fun showListenerCancelExportDialog(secondExportMessageCancelled: Ref.BooleanRef) {
    // The arguments are title, message, positive label and negative label, followed by the confirm
    // action.
    Utils.showConfirmDialog(
        Utils.getStringResource(R.string.warning),
        Utils.getStringResource(R.string.are_you_sure_you_want_to_cancel_the_process),
        Utils.getStringResource(R.string.ok),
        Utils.getStringResource(R.string.no),
        {
            markListenerExportCancelledOnOk(secondExportMessageCancelled)
        }
    )
}
