/*
 * Shows the same cancel-confirmation dialog as the plain import, but passes it an
 * ImportTreeCancelConfirmAction for the shared cancelled flag.
 */
package com.torbera.usbfilemanager

import com.torbera.commons.R
import com.torbera.commons.Utils
import kotlin.jvm.internal.Ref

internal class ImportTreeCancelDialogSuspend(
    private val cancelled: Ref.BooleanRef,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The resource strings are fetched on each invoke.
        Utils.showConfirmDialog(
            Utils.getStringResource(R.string.warning),
            Utils.getStringResource(R.string.are_you_sure_you_want_to_cancel_the_process),
            Utils.getStringResource(R.string.ok),
            Utils.getStringResource(R.string.no),
            ImportTreeCancelConfirmAction(cancelled),
        )
    }
}
