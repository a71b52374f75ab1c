/*
 * Reports a failed device open in the viewer. It clears the picked devices and, for a non-empty
 * message, closes the progress dialog and shows a fixed error.
 */
package com.torbera.usbfilemanager

import com.torbera.commons.Utils
import com.torbera.commons.R
import bravalor.ConversionResult
import storage.UriBlockDevice

suspend fun showOpenError(
    viewerFragment: FsViewerFragment,
    result: ConversionResult<ArrayList<UriBlockDevice>>
) {
    // The selected device is cleared whatever the message holds.
    viewerFragment.viewModel.resultLiveData.value = null

    // The progress dialog is dismissed and the error shown only when there is a non-empty message.
    if (result.message?.isNotEmpty() == true) {
        viewerFragment.viewModel.progressDialog.dismiss()
        // The dialog text is fixed; result.message itself is never shown.
        Utils.showDialog(
            Utils.getStringResource(R.string.error),
            Utils.getStringResource(R.string.error_open_file),
            Utils.getStringResource(R.string.ok)
        )
    }
}
