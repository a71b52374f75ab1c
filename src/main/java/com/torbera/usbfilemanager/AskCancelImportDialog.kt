/*
 * Wraps the cancel-import prompt in an invokable object that holds the shared flag. The caller
 * shows the prompt with a plain call, and the flag is the only way the answer comes back.
 */
package com.torbera.usbfilemanager

import com.torbera.commons.Utils
import kotlin.jvm.internal.Ref

/**
 * Pressing OK sets the shared flag to true; dismissing with no does nothing.
 */
class AskCancelImportDialog(private val cancelledRef: Ref.BooleanRef) {
    /**
     * Each call shows the prompt again. Every OK writes the same flag, so confirming more than
     * once changes nothing.
     */
    operator fun invoke() {
        Utils.showDialog(
            Utils.getStringResource(com.torbera.commons.R.string.warning),
            Utils.getStringResource(com.torbera.commons.R.string.are_you_sure_you_want_to_cancel_the_process),
            Utils.getStringResource(com.torbera.commons.R.string.ok),
            Utils.getStringResource(com.torbera.commons.R.string.no),
            { cancelledRef.element = true },
            null,
            null,
            null,
            null,
            null
        )
    }
}
