package com.torbera.usbfilemanager

import com.torbera.commons.R
import com.torbera.commons.Utils
import kotlin.jvm.internal.Ref

// Asks the user to confirm cancelling the import; confirming sets the cancel flag.
fun askCancelImport(cancelRequested: Ref.BooleanRef) {
    // The flag is only ever set to true here, never cleared, so declining leaves any earlier
    // confirmation in place.
    Utils.showDialog(
        Utils.getStringResource(R.string.warning),
        Utils.getStringResource(R.string.are_you_sure_you_want_to_cancel_the_process),
        Utils.getStringResource(R.string.ok),
        Utils.getStringResource(R.string.no),
        { cancelRequested.element = true }
    )
}
