/*
 * When the ad-block detector reports blocking, shows a non-cancelable dialog on the current
 * activity and polls every 200 ms so the dialog closes itself once blocking stops; otherwise it
 * shows a restart toast. Pressing OK dismisses the dialog and, after a short pause, puts the
 * activity into loading unless the fragment state already reports loading.
 */
package com.torbera.commons

import android.app.AlertDialog
import android.view.WindowManager
import extensions.setLoading
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Background task that shows a dialog when ad blocker is detected.
 */
internal object AdBlockerDialogTask {

    suspend fun run() {
        if (AdBlockDetector.isBlockingDetected) {
            val builder = AlertDialog.Builder(MyMainActivity.currentActivity(), R.style.MyDialogTheme)
                .setCancelable(false)
                .setPositiveButton(Utils.getStringResource(R.string.ok)) { dialogInterface, _ ->
                    MainScope().launch {
                        runCatching { dialogInterface.dismiss() }
                        delay(200)
                        // Only switch to loading when it is not already loading
                        if (MyApplication.FragmentState.getFragmentState().loadingState.value != true) {
                            runCatching { MyMainActivity.currentActivity()?.setLoading() }
                        }
                    }
                }
                .setMessage(Utils.getStringResource(R.string.ad_blocker_detected_msg))
                .setTitle(Utils.getStringResource(R.string.error))
            val dialog = builder.create()
            dialog.show()

            // Resize the dialog after it's shown
            runCatching {
                // Width is 90% of the screen width, so 1080 px gives 972 px; if there is no
                // current activity the !! throws inside runCatching, which skips both the resize
                // and the auto-close loop.
                val width = (MyMainActivity.currentActivity()!!.resources.displayMetrics.widthPixels * 0.9).toInt()
                dialog.window?.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
                // Close if no longer blocked
                MainScope().launch {
                    // The loop ends once the dialog is dismissed, either by the OK button or by
                    // the check below.
                    while (dialog.isShowing) {
                        delay(200)
                        if (!AdBlockDetector.isBlockingDetected) runCatching { dialog.dismiss() }
                    }
                }
            }
            return
        }

        // If not blocked, show simple message
        ToastUtils.showToast(Utils.getStringResource(R.string.not_initialized_restart_app_and_try_again))
    }

}
