/*
 * Handles a failed folder pick in the viewer. It drops the pending progress request and, when a
 * message came back, closes the progress dialog and reports the error.
 */
package com.torbera.usbfilemanager

import androidx.documentfile.provider.DocumentFile
import com.torbera.commons.Utils
import com.torbera.commons.R
import bravalor.ConversionResult

/**
 * The pending request is cleared on every call. The progress dialog is dismissed and the error
 * shown only when the message is non-empty.
 */
internal suspend fun FsViewerFragment.onFolderPickFailed(result: ConversionResult<DocumentFile>) {
    viewModel.progressLiveData.value = null
    // A null message counts as empty, so no dialog is shown.
    if (result.message?.isNotEmpty() == true) {
        viewModel.progressDialog.dismiss()
        Utils.showDialog(
            Utils.getStringResource(R.string.error),
            Utils.getStringResource(R.string.error_open_file),
            Utils.getStringResource(R.string.ok)
        )
    }
}
