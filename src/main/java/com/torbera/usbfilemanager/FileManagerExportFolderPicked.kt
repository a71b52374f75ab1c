/*
 * Handles the folder picker's answer for an export. On success it raises the loading flag on the
 * main thread, runs copyFiles into the picked folder, and lowers the flag again. A cancel or a
 * failure only closes the progress dialog, and a failure that has a message also shows an error
 * dialog.
 */
package com.torbera.usbfilemanager

import androidx.documentfile.provider.DocumentFile
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.torbera.commons.MyApplication
import com.torbera.commons.USB
import com.torbera.commons.Utils
import bravalor.ConversionResult
import bravalor.BravaLor
import bravalor.UsbFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Copies the selected files into the chosen folder only on SUCCESS with data and a connected USB
 * device; exceptions are logged and reported, not rethrown.
 */
suspend fun FileManagerFragment.onExportFolderPicked(result: ConversionResult<DocumentFile>, selectedFiles: Set<UsbFile>){
    try {
        if (result.status == BravaLor.BravaLorStatus.SUCCESS && result.data != null) {
            // If the device is gone, a successful pick does nothing, and the progress dialog is
            // not dismissed either.
            if (USB.usbAvailableState().value == true) {
                // The loading flag is set on Main, while copyFiles runs in the caller's context.
                withContext(Dispatchers.Main) {
                    viewModel.loadingState.value = true
                }
                // copyFiles dismisses the progress dialog and calls endLoading in its finally
                // block, so both happen even when copying throws.
                copyFiles(
                    context = MyApplication.getApplication(),
                    selectedFiles = selectedFiles,
                    outDir = result.data,
                    progressListener = viewModel.progressListener
                )
                withContext(Dispatchers.Main) {
                    // This is skipped if copyFiles throws, but by then endLoading inside copyFiles
                    // has already cleared the flag.
                    viewModel.loadingState.value = false
                }
            }
        } else if (result.status == BravaLor.BravaLorStatus.CANCELED) {
            viewModel.progressDialog.dismiss()
        } else if (result.status == BravaLor.BravaLorStatus.FAILED) {
            // A failure with a null or empty message shows no dialog.
            val errMsg: CharSequence = result.message ?: ""
            if (errMsg.isNotEmpty()) {
                viewModel.progressDialog.dismiss()
                Utils.showDialog(
                    Utils.getStringResource(com.torbera.commons.R.string.error),
                    Utils.getStringResource(com.torbera.commons.R.string.error_open_file) + "\n" + result.message,
                    Utils.getStringResource(com.torbera.commons.R.string.ok)
                )
            }
        }
    }catch (e:Exception)
    {
        e.printStackTrace()
        FirebaseCrashlytics.getInstance().recordException(e)
    }
}
