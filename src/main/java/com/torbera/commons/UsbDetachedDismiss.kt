/*
 * Closes any tracked selection dialog, ignoring errors, then clears its reference.
 */
package com.torbera.commons

fun dismissOnUsbDetached(){
    try {
        (USB.selectionDialogRef().get())?.dismiss()
    }
    catch (_: Throwable) {

    }
    USB.selectionDialogRef().set(null)
}
