/*
 * Hides both lists and both buttons so that only the wait message shows; FinishRebuildUI later
 * hides the message and shows the buttons again.
 */
package com.torbera.usbfilemanager

import android.view.View

class ShowPleaseWaitView(
    private val fragment: FsViewerFragment
) {
    suspend operator fun invoke() {
        with(fragment) {
        filesView.visibility = View.GONE
        partitionsView.visibility = View.GONE
        btnPick.visibility = View.GONE
        btnCreate.visibility = View.GONE
        tvPleaseWait.visibility = View.VISIBLE
        }
    }
}
