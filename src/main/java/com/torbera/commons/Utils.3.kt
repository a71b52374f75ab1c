package com.torbera.commons

import android.app.AlertDialog
import android.content.DialogInterface
import android.text.InputFilter
import android.text.InputType
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pd.y0_2
import kotlin.math.roundToInt

object Utils {
    class AlertDialogCoroutine(
        private val title: String?,
        private val message: CharSequence?,
        private val positiveText: String?,
        private val negativeText: String?,
        private val titleColor: Int?,
        private val positiveColor: Int?,
        private val negativeColor: Int?,
        private val positiveCallback: suspend () -> Unit,
        private val negativeCallback: suspend () -> Unit,
        private val messageColor: Int?
    ) {

        fun run() {
            try {
                val activity = MyMainActivity.currentActivity ?: return
                val mini = Utils
                // Only one dialog is kept in the shared slot, so any earlier one is closed first;
                // a failure while closing it must not block the new one.
                try { mini.dialog?.dismiss() } catch (_: Throwable) {}
                val builder = AlertDialog.Builder(
                    activity,
                    R.style.MyDialogTheme
                )
                try {
                    builder.setTitle(title)
                    builder.setMessage(message)
                    builder.setCancelable(false)
                    // Clears the shared slot once this dialog goes away, whether through a button
                    // or otherwise.
                    builder.setOnDismissListener { mini.dialog = null }
                    if (positiveText != null) {
                        builder.setPositiveButton(positiveText) { d, _ ->
                            try {
                                d.dismiss()
                                // The callback runs in a new scope built from y0_2.c(), so the
                                // click handler returns at once and the dialog is already
                                // dismissed when the callback starts.
                                CoroutineScope(y0_2.c()).launch {
                                    positiveCallback()
                                }
                            } catch (t: Throwable) { FirebaseCrashlytics.getInstance().recordException(t) }
                        }
                    }
                    if (negativeText != null) {
                        builder.setNegativeButton(negativeText) { d, _ ->
                            try {
                                d.dismiss()
                                CoroutineScope(y0_2.c()).launch {
                                    negativeCallback()
                                }
                            } catch (t: Throwable) { FirebaseCrashlytics.getInstance().recordException(t) }
                        }
                    }
                    // show() must come before the styling below, because the title, message and
                    // button views are created only when the dialog is shown.
                    mini.dialog = builder.show()
                } catch (t: Throwable) {
                    FirebaseCrashlytics.getInstance().recordException(t)
                    // If building or showing fails, there is no dialog to style or size, so the
                    // rest is skipped.
                    return
                }
                try {
                    if (titleColor != null) {
                        // Finds the framework's title view by resource name. If the name is not
                        // found, the id is 0, the lookup yields null and the colour is skipped.
                        val alertTitleId = mini.dialog?.context?.resources?.getIdentifier("alertTitle", "id", "android")
                        val titleView: TextView? = alertTitleId?.let { mini.dialog?.findViewById(it) }
                        @Suppress("DEPRECATION")
                        titleView?.setTextColor(
                            AppCompatResources.getColorStateList(
                                activity,
                                titleColor
                            )
                        )
                    }
                    val messageView: TextView? = mini.dialog?.findViewById(android.R.id.message)
                    if (messageView != null && messageColor != null) {
                        @Suppress("DEPRECATION")
                        messageView.setTextColor(
                            AppCompatResources.getColorStateList(
                                activity,
                                messageColor
                            )
                        )
                    }
                    if (positiveColor != null) {
                        val positiveButton: Button? =
                            mini.dialog?.getButton(DialogInterface.BUTTON_POSITIVE)
                        @Suppress("DEPRECATION")
                        positiveButton?.setTextColor(
                            AppCompatResources.getColorStateList(
                                activity,
                                positiveColor
                            )
                        )
                    }
                    if (negativeColor != null) {
                        val negativeButton: Button? =
                            mini.dialog?.getButton(DialogInterface.BUTTON_NEGATIVE)
                        @Suppress("DEPRECATION")
                        negativeButton?.setTextColor(
                            AppCompatResources.getColorStateList(
                                activity,
                                negativeColor
                            )
                        )
                    }
                } catch (t: Throwable) {
                    // Any styling failure is only recorded. The dialog stays on screen with
                    // default colours and is still sized below.
                    try { FirebaseCrashlytics.getInstance().recordException(t) } catch (t2: Throwable) { FirebaseCrashlytics.getInstance().recordException(t2); return }
                }

                try {
                    val screenWidth = activity.resources.displayMetrics.widthPixels
                    // Dialog width is 90% of the screen width, for example 1080 px becomes 972 px.
                    // Height follows the content.
                    val width = (screenWidth * 0.9f).roundToInt()
                    val window: Window? = mini.dialog?.window
                    window?.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
                } catch (t: Throwable) { FirebaseCrashlytics.getInstance().recordException(t) }
            } catch (t: Throwable) { FirebaseCrashlytics.getInstance().recordException(t) }
        }
    }

    class AlertButtonDialogCoroutine(
        private val title: String?,
        private val message: String,
        private val positiveText: String?,
        private val negativeText: String?,
        private val positiveCallback: suspend () -> Unit
    ) {

        fun run() {
            try {
                val activity = MyMainActivity.currentActivity ?: return
                val mini = Utils
                mini.dialog?.dismiss()
                val builder = AlertDialog.Builder(
                    activity,
                    R.style.MyDialogTheme
                )
                if (title != null) {
                    builder.setTitle(title)
                }
                builder.setMessage(message)
                // A null text leaves that button out of the layout.
                builder.setPositiveButton(positiveText) {
                        dialog, _ -> onPositiveClick(positiveCallback, dialog)
                }
                builder.setNegativeButton(negativeText) {
                        dialog, _ -> onNegativeClick(dialog)
                }
                mini.dialog = builder.show()
                val screenWidth = activity.resources.displayMetrics.widthPixels
                val width = (screenWidth * 0.9f).roundToInt()
                mini.dialog?.window?.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
            } catch (t: Throwable) {

            }
        }

        companion object {

            fun onPositiveClick(function: suspend () -> Unit, di: DialogInterface) {
                CoroutineScope(y0_2.c()).launch {
                    function()
                }
            }

            fun onNegativeClick(di: DialogInterface) {
                di.dismiss()
            }
        }
    }

    class InputTextDialogCoroutine(
        private val title: String?,
        private val defaultText: String?,
        private val hint: String?,
        private val maxLength: Int,
        private val allowPaths: Boolean,
        private val dialogTitle: String?,
        private val positiveText: String,
        private val negativeText: String?,
        private val positiveCallback: (suspend (String) -> Unit)?,
        private val negativeCallback: (suspend () -> Unit)?
    ) {
        fun run() {
            try {
                val activity = MyMainActivity.currentActivity ?: return
                val builder = AlertDialog.Builder(
                    activity,
                    R.style.MyDialogTheme
                )
                // Padding is in raw pixels, so its visual size varies with screen density.
                val container = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(50, 20, 50, 20)
                }

                // This heading sits inside the content view, in addition to dialogTitle, which is
                // set as the dialog's own title.
                if (!title.isNullOrEmpty()) {
                    val tv = TextView(activity).apply {
                        text = title
                        @Suppress("DEPRECATION")
                        setTextColor(
                            AppCompatResources.getColorStateList(
                                activity,
                                R.color.miniTitle
                            )
                        )
                        setPadding(0, 0, 0, 30)
                    }
                    container.addView(tv)
                }

                val editText = EditText(activity).apply {
                    inputType = InputType.TYPE_CLASS_TEXT
                    // The default text is set before any filters are attached, so it is neither
                    // character-filtered nor length-capped.
                    setText(defaultText)
                    // Returning a CharSequence replaces the inserted text, so disallowed
                    // characters are dropped from typing and pasting. For example, "a:b" becomes
                    // "ab". allowPaths also admits '/' and '\'.
                    filters = arrayOf(InputFilter { source, start, end, dest, dstart, dend ->
                        if (allowPaths) {
                            val regex = Regex("[^a-zA-Z0-9 /\\\\\\-._+)(&%\$#@!{}\\[\\]=]+")
                            regex.replace(source.toString(), "")
                        } else {
                            val regex = Regex("[^a-zA-Z0-9 \\-._+)(&%\$#@!{}\\[\\]=]+")
                            regex.replace(source.toString(), "")
                        }
                    })
                    hint = this@InputTextDialogCoroutine.hint
                    @Suppress("DEPRECATION")
                    setTextColor(
                        AppCompatResources.getColorStateList(activity,
                        R.color.miniTitle
                    ))
                    @Suppress("DEPRECATION")
                    setHintTextColor(
                        AppCompatResources.getColorStateList(activity,
                        R.color.miniDescription
                    ))
                    maxLines = 1
                    if (maxLength > 0) {
                        // The length filter is appended after the character filter, so the cap
                        // counts only kept characters. A maxLength of 0 or less means no cap.
                        filters = filters + InputFilter.LengthFilter(maxLength)
                    }
                    imeOptions = EditorInfo.IME_ACTION_NONE
                }
                container.addView(editText)

                builder
                    .setTitle(dialogTitle)
                    .setView(container)
                    .setCancelable(false)
                    .setPositiveButton(positiveText) {
                            // The EditText is captured here, so its text is read at click time
                            // rather than when the dialog is built.
                            dialog, _ -> onPositiveClick(positiveCallback, editText, dialog)
                    }

                if (negativeText != null) {
                    builder.setNegativeButton(negativeText) {
                            dialog, _ -> onNegativeClick(negativeCallback, dialog)
                    }
                }

                val dialog = builder.show()

                val width = (activity.resources.displayMetrics.widthPixels * 0.9f).roundToInt()
                // The window exists once show() has returned.
                dialog.window!!.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
            } catch (t: Throwable) {
                FirebaseCrashlytics.getInstance().recordException(t)
                t.printStackTrace()
            }
        }

        companion object {
            fun onPositiveClick(
                function: (suspend (String) -> Unit)?,
                editText: EditText,
                di: DialogInterface
            ) {
                try {
                    di.dismiss()
                    CoroutineScope(y0_2.c()).launch {
                        // A null callback still dismisses the dialog but does nothing else. The
                        // text is read inside the coroutine.
                        function?.invoke(editText.text.toString())
                    }
                } catch (t: Throwable) { FirebaseCrashlytics.getInstance().recordException(t) }
            }

            fun onNegativeClick(
                function: (suspend () -> Unit)?,
                di: DialogInterface
            ) {
                try {
                    di.dismiss()
                    CoroutineScope(y0_2.c()).launch {
                        function?.invoke()
                    }
                } catch (t: Throwable) { FirebaseCrashlytics.getInstance().recordException(t) }
            }
        }
    }
}
