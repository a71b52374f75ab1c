/*
 * Turns a file-picker activity result into one ConversionResult for Utils.itemCallback: a cancel,
 * a missing intent or a missing URI becomes CANCELED or FAILED, and a picked URI is opened as a
 * UriBlockDevice in the mode held in Utils.itemMode. Utils.itemMode and Utils.itemCallback are
 * shared state and must be set before this runs. A progress dialog covers the opening step. The
 * function suspends until that dialog is dismissed and a further 300 ms pass, on every path.
 */
package com.torbera.commons

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.google.firebase.crashlytics.FirebaseCrashlytics
import bravalor.ConversionResult
import bravalor.BravaLor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.milliseconds
import storage.UriBlockDevice

/**
 * Each outcome is posted as a ConversionResult to Utils.itemCallback on the main dispatcher;
 * if no callback is set, the result is dropped. The callbacks run in new scopes, so cancelling the
 * receiver scope does not cancel them.
 */
suspend fun CoroutineScope.handlePickFileResult(resultCode: Int, data: Intent?) {
    // Created before the try so the finally block can dismiss it, including on the cancel and
    // null-data paths where it was never shown.
    val progressDialog = ProgressDialog.newInstance()
    try {
        if (resultCode != Activity.RESULT_OK) {
            CoroutineScope(Dispatchers.Main).launch {
                Utils.itemCallback
                    ?.let { it(ConversionResult(BravaLor.BravaLorStatus.CANCELED)) }
            }
        } else {
            if (data == null) {
                CoroutineScope(Dispatchers.Main).launch {
                    Utils.itemCallback?.let {
                        it(
                            ConversionResult(
                                BravaLor.BravaLorStatus.FAILED,
                                null,
                                "No file selected or data is null"
                            )
                        )
                    }
                }
            } else {
                // Showing the progress dialog is best effort; failures are ignored
                try {
                    progressDialog.showDialog(
                        Utils.getStringResource(R.string.loading),
                        Utils.getStringResource(R.string.please_wait)
                    )
                    // If there is no current activity, the !! throws here and the catch below
                    // swallows it, so the file is still opened without a dialog.
                    progressDialog.awaitShown(MyMainActivity.currentActivity()!!.supportFragmentManager, null)
                } catch (_: Throwable) {
                }
                // A single pick normally fills data.data, but some pickers return only clipData;
                // in that case only the first clip item is used and any others are ignored.
                val uri: Uri? = data.data ?: data.clipData?.let { clip ->
                    if (clip.itemCount > 0)
                        clip.getItemAt(0)?.uri
                    else
                        null
                }

                if (uri != null) {
                    // URI access is granted first, and the device below is then opened through the
                    // application context.
                    Utils.grantUriAccess(
                        MyApplication.getApplication(),
                        data,
                        uri
                    )
                    try {
                        // Only "rw" and "r" trigger the channel checks below: "rw" needs both
                        // channels and "r" needs the read channel. Any other mode string skips
                        // both checks and goes straight to SUCCESS.
                        val rw = Utils.itemMode == "rw"
                        val r = Utils.itemMode == "r"
                        val resultDev = UriBlockDevice(
                            context = MyApplication.getApplication(),
                            uri = uri,
                            mode = Utils.itemMode
                        )
                        if (!resultDev.isReadChannelOpen && (rw || r)) {
                            // The device is closed before throwing so a half-opened device is not
                            // left behind. The throw is caught by the inner catch, which reports
                            // FAILED with this message.
                            resultDev.close()
                            throw SecurityException("File cannot be read")
                        }
                        if (!resultDev.isWriteChannelOpen && rw) {
                            resultDev.close()
                            throw SecurityException("File cannot be written")
                        }
                        // On success the open device is handed to the callback, and this function
                        // does not close it.
                        CoroutineScope(Dispatchers.Main).launch {
                            Utils.itemCallback
                                ?.let { it(ConversionResult(BravaLor.BravaLorStatus.SUCCESS, resultDev)) }
                        }
                    } catch (t: Throwable) {
                        // Records the failure, then reports its message, or a generic text when
                        // the message is null.
                        FirebaseCrashlytics.getInstance().recordException(t)
                        CoroutineScope(Dispatchers.Main).launch {
                            Utils.itemCallback?.let {
                                it(
                                    ConversionResult(
                                        BravaLor.BravaLorStatus.FAILED,
                                        null,
                                        t.message ?: "An error occurred"
                                    )
                                )
                            }
                        }
                    }
                } else {
                    CoroutineScope(Dispatchers.Main).launch {
                        Utils.itemCallback?.let {
                            it(
                                ConversionResult(
                                    BravaLor.BravaLorStatus.FAILED,
                                    null,
                                    "No file selected"
                                )
                            )
                        }
                    }
                }
            }
        }
    } catch (t: Throwable) {
        // Catches failures raised outside the inner try, such as those from grantUriAccess or from
        // reading the intent's clip data.
        FirebaseCrashlytics.getInstance().recordException(t)
        CoroutineScope(Dispatchers.Main).launch {
            Utils.itemCallback?.let {
                it(
                    ConversionResult(
                        BravaLor.BravaLorStatus.FAILED,
                        null,
                        t.message ?: "An error occurred"
                    )
                )
            }
        }
    } finally {
        // Runs on every path. The caller resumes only after the dialog is dismissed and the 300 ms
        // pause has elapsed.
        progressDialog.awaitDismiss()
        delay(300.milliseconds)
    }
}
