/*
 * Shows a warning dialog that asks whether to cancel the process. The caller keeps the BooleanRef
 * and learns the answer only by reading it afterwards.
 */
package com.torbera.usbfilemanager

import com.torbera.commons.R
import com.torbera.commons.Utils
import kotlin.jvm.internal.Ref

/**
 * Same prompt as confirmCancelExport; the callback only ever sets the shared flag true.
 */
internal fun askCancelExport(cancelPressed: Ref.BooleanRef){
    Utils.showConfirmDialog(Utils.getStringResource(R.string.warning),
        Utils.getStringResource(R.string.are_you_sure_you_want_to_cancel_the_process),
        Utils.getStringResource(R.string.ok),
        Utils.getStringResource(R.string.no), {
            cancelPressed.element = true
        })
}
