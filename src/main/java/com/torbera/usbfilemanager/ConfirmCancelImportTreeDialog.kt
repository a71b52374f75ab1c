/*
 * A suspending action object that shows the cancel prompt for a tree import. On OK it leaves
 * marking the shared flag to MarkImportTreeCancelled.
 */
package com.torbera.usbfilemanager

import com.torbera.commons.R
import com.torbera.commons.Utils
import kotlin.jvm.internal.Ref

/**
 * Because it is a suspend () -> Unit, an instance can be passed wherever a suspending callback
 * with no arguments is expected.
 */
internal class ConfirmCancelImportTreeDialog(
    private val cancelled: Ref.BooleanRef,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Same dialog text as ImportTreeCancelDialogSuspend; only the action class differs, and it
        // also just sets cancelled.
        Utils.showConfirmDialog(
            Utils.getStringResource(R.string.warning),
            Utils.getStringResource(R.string.are_you_sure_you_want_to_cancel_the_process),
            Utils.getStringResource(R.string.ok),
            Utils.getStringResource(R.string.no),
            MarkImportTreeCancelled(cancelled),
        )
    }
}
