/*
 * Hides the file and partition lists and shows only the pick and create buttons, leaving the wait
 * message as it is.
 */
package com.torbera.usbfilemanager

import android.view.View

class ShowPickerButtonsAction(
    private val fragment: FsViewerFragment
) {
    suspend operator fun invoke() {
        with(fragment) {
        filesView.visibility = View.GONE
        partitionsView.visibility = View.GONE
        btnPick.visibility = View.VISIBLE
        btnCreate.visibility = View.VISIBLE
        }
    }
}
