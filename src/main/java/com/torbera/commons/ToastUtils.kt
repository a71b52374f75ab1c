/*
 * Shows short toasts posted to the main looper, so any thread can call showToast.
 */
package com.torbera.commons

import android.os.Handler
import android.os.Looper
import android.widget.Toast

/** Short messages at the bottom of the screen, from any thread. */
object ToastUtils {
    fun showToast(text: String) {
        // Toast needs a looper thread. Posting to the main looper lets background callers use it.
        Handler(Looper.getMainLooper()).post {
            // Uses the application context, so no activity has to be on screen.
            Toast.makeText(MyApplication.getApplication(), text, Toast.LENGTH_SHORT).show()
        }
    }
}
