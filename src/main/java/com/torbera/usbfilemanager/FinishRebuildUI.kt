/*
 * Hides the wait message, shows the pick and create buttons, and resets the view model to the root
 * path.
 */
package com.torbera.usbfilemanager

import android.view.View

class FinishRebuildUI(
    private val fragment: FsViewerFragment
) {
    suspend operator fun invoke() {
        with(fragment) {
        tvPleaseWait.visibility = View.GONE
        btnPick.visibility = View.VISIBLE
        btnCreate.visibility = View.VISIBLE
        viewModel.path = "/"
        viewModel.adapter?.path?.value = "/"
        // Also clears any earlier result.
        viewModel.resultLiveData.value = null
        }
    }
}
