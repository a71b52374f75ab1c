/*
 * Shows a confirmation dialog asking whether to cancel, and passes ImportCancelConfirmAction so
 * the shared cancelled flag is set when it runs.
 */
package com.torbera.usbfilemanager

import com.torbera.commons.R
import com.torbera.commons.Utils
import kotlin.jvm.internal.Ref

internal class ImportCancelDialogSuspend(
    private val cancelled: Ref.BooleanRef,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The four strings are read from resources on each invocation.
        Utils.showConfirmDialog(
            Utils.getStringResource(R.string.warning),
            Utils.getStringResource(R.string.are_you_sure_you_want_to_cancel_the_process),
            Utils.getStringResource(R.string.ok),
            Utils.getStringResource(R.string.no),
            ImportCancelConfirmAction(cancelled),
        )
    }
}
