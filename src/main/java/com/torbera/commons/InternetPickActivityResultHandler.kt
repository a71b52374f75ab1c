/*
 * Converts an internet-pick activity result into a map and sends it, on the main dispatcher, to
 * deliverInternetPickResult, which invokes Utils.mapCallback if it is set. A progress dialog is
 * shown while the intent is read and is cancelled in the finally block.
 */
package com.torbera.commons

import android.app.Activity
import android.content.Intent
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Processes the result of picking a file from the internet.
 * 處理從網路選取檔案的回傳結果。
 */
internal class InternetPickActivityResultHandler(
    private val resultCode: Int,
    private val data: Intent?
) {

    suspend fun deliver() {
        val dialog = ProgressHost.get()

        try {
            val map = LinkedHashMap<String, Any>()
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    map["res"] = false
                    map["msg"] = "null"
                } else {
                    // Failures while showing or attaching the dialog, including a null current
                    // activity, are swallowed so that the result is still delivered.
                    runCatching {
                        dialog.show(
                            title = Utils.getStringResource(R.string.loading),
                            message = Utils.getStringResource(R.string.please_wait)
                        )
                        dialog.attach(MyMainActivity.current()!!.supportFragmentManager, null)
                    }

                    // Any exception while reading extras is recorded and turns into res=false with
                    // msg "null"; a missing url gives res=false with no msg.
                    runCatching {
                        if (data.getStringExtra("url") != null) {
                            map["res"] = true
                            map["url"] = data.getStringExtra("url")!!
                            // length falls back to 0 when the extra is missing.
                            map["length"] = data.getLongExtra("length", 0)
                            map["fileName"] = data.getStringExtra("fileName") ?: ""
                        } else {
                            map["res"] = false
                        }
                    }.onFailure {
                        FirebaseCrashlytics.getInstance().recordException(it)
                        map["res"] = false
                        map["msg"] = "null"
                    }
                }
            } else {
                map["res"] = false
            }

            // The launch is not awaited, so deliver returns, and cancels the dialog, without
            // waiting for the callback.
            CoroutineScope(Dispatchers.Main).launch {
                deliverInternetPickResult(map)
            }
        } finally {
            dialog.cancelSafely()
        }
    }
}
