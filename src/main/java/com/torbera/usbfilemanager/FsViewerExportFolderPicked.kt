/*
 * Handles the folder the user picked as an export target in the viewer. On success it copies the
 * chosen files there through the fragment's exportFiles, and on cancel or failure it closes the
 * progress dialog. The menu marks the export request pending before it opens the picker, and the
 * progress value read here is that mark. Exceptions are printed and reported to Crashlytics rather
 * than passed up.
 */
package com.torbera.usbfilemanager

import androidx.documentfile.provider.DocumentFile
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.torbera.commons.MyApplication
import com.torbera.commons.R
import com.torbera.commons.Utils
import bravalor.ConversionResult
import bravalor.BravaLor
import bravalor.UsbFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A SUCCESS result with null data matches no branch and does nothing.
 */
internal suspend fun FsViewerFragment.onExportFolderPicked(result: ConversionResult<DocumentFile>, set: Set<UsbFile>) {
    try {
        if (result.status == BravaLor.BravaLorStatus.SUCCESS && result.data != null) {
                val selectedFolder = result.data
                // Export runs only while a request is still pending. Otherwise the chosen folder
                // is ignored.
                if (viewModel.progressLiveData.value != null) {

                    // The loading flag is written on the Main dispatcher before and after the export.
                    withContext(Dispatchers.Main) { viewModel.loadingState.value = true }

                    // exportFiles itself dismisses the progress dialog and ends the viewer loading
                    // in its finally block.
                    exportFiles(MyApplication.getApplication(), set, selectedFolder, viewModel.progressListener)
                    withContext(Dispatchers.Main) { viewModel.loadingState.value = false }
                }


        } else if (result.status == BravaLor.BravaLorStatus.CANCELED) {
            // A cancelled pick closes the progress dialog without any message.
            viewModel.progressDialog.dismiss()
        } else if (result.status == BravaLor.BravaLorStatus.FAILED) {
            viewModel.progressDialog.dismiss()
            // A null message appends an empty line after the error text.
            Utils.showDialog(
                Utils.getStringResource(R.string.error),
                Utils.getStringResource(R.string.error_open_file) + "\n" + (result.message ?: ""),
                Utils.getStringResource(R.string.ok)
            )
        }
    } catch (ex: Exception) {
        // Any failure, the export's included, ends here: it is printed and reported to
        // Crashlytics, and no dialog is shown.
        ex.printStackTrace()
        FirebaseCrashlytics.getInstance().recordException(ex)
    }
}
