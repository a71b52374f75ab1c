package com.torbera.commons

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.google.firebase.crashlytics.FirebaseCrashlytics
import bravalor.ConversionResult
import bravalor.BravaLor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object Utils {

    /**
     * Reports the picker outcome to documentCallback once on each path, always on the main thread;
     * the progress dialog is dismissed on every exit.
     */
    suspend fun onPickDirActivityResult(resultCode: Int, intent: Intent?) {
        val progressDialog: ProgressDialog = ProgressDialog.getInstance()
        try {
            if (resultCode != Activity.RESULT_OK) {
                // The callback is posted, not called directly, so it can run after this function
                // has returned and after the dismiss in finally.
                CoroutineScope(Dispatchers.Main).launch {
                    documentCallback?.invoke(ConversionResult(BravaLor.BravaLorStatus.CANCELED))
                }
                return  // Operation was canceled
            }
            if (intent == null || intent.getData() == null) {
                CoroutineScope(Dispatchers.Main).launch {
                    documentCallback?.invoke(
                        ConversionResult(
                            BravaLor.BravaLorStatus.FAILED,
                            error = "No directory selected or data is null"
                        )
                    )
                }
                return
            }

            progressDialog.showDialog(
                getStringResource(R.string.loading),
                getStringResource(R.string.please_wait)
            )
            // Throws if no activity is available; the outer catch then records it and reports
            // FAILED.
            progressDialog.attach(MyMainActivity.getActivity()!!.supportFragmentManager, null)
            val uri: Uri = intent.getData()!!
            val application: Application = MyApplication.getApplication()


            // Runs outside the inner try, so a failure here is recorded to Crashlytics, while
            // failures in the inner block are not.
            grantUriAccess(application, intent, uri, true)
            try {
                // Create a DocumentFile from the URI
                val documentDir = DocumentFile.fromTreeUri(MyApplication.getApplication(), intent.getData()!!)
                // Check read/write permissions
                val canRead =
                    if (documentMode == "rw" || documentMode == "r") (documentDir != null && documentDir.canRead())
                    else true
                // Write access is checked only in "rw" mode and read access only in "r" or "rw";
                // any other mode skips both checks.
                val canWrite =
                    if (documentMode == "rw") (documentDir != null && documentDir.canWrite())
                    else true

                if (documentDir != null && documentDir.exists() && documentDir.isDirectory && canRead && canWrite) {
                    CoroutineScope(Dispatchers.Main).launch {
                        documentCallback?.invoke(
                            ConversionResult(
                                BravaLor.BravaLorStatus.SUCCESS,
                                documentFile = documentDir
                            )
                        )
                    }
                } else {
                    CoroutineScope(Dispatchers.Main).launch {
                        documentCallback?.invoke(
                            ConversionResult(
                                BravaLor.BravaLorStatus.FAILED,
                                error = "Directory not accessible or doesn't exist"
                            )
                        )
                    }
                }

            } catch (t: Throwable) {
                // Only the message is passed on; this exception is not recorded.
                CoroutineScope(Dispatchers.Main).launch {
                    documentCallback?.invoke(
                        ConversionResult(
                            BravaLor.BravaLorStatus.FAILED,
                            error = t.message ?: "An error occurred"
                        )
                    )
                }
            }


        } catch (t: Throwable) {
            FirebaseCrashlytics.getInstance().recordException(t)
            CoroutineScope(Dispatchers.Main).launch {
                documentCallback?.invoke(
                    ConversionResult(
                        BravaLor.BravaLorStatus.FAILED,
                        error = t.message ?: "An error occurred"
                    )
                )
            }
        } finally {
            progressDialog.dismiss()
        }
    }


}
