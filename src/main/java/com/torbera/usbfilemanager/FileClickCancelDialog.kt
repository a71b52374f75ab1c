package com.torbera.usbfilemanager

import com.torbera.commons.R
import com.torbera.commons.Utils
import kotlin.jvm.internal.Ref

// Asks the user to confirm cancelling the file operation; confirming sets the cancel flag.
fun fileClickCancelDialog(cancelRequested: Ref.BooleanRef) {
    // Only raises the flag; this function never clears it and changes no other state.
    Utils.showDialog(
        Utils.getStringResource(R.string.warning),
        Utils.getStringResource(R.string.are_you_sure_you_want_to_cancel_the_process),
        Utils.getStringResource(R.string.ok),
        Utils.getStringResource(R.string.no),
        { cancelRequested.element = true }
    )
}
