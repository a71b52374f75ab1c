/*
 * Opens a fixed contact page through a browsable VIEW intent, wrapped in an untitled app chooser
 * and started in a new task from the given activity.
 */
package app.billing

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.torbera.commons.R
import com.torbera.commons.Utils

/**
 * Contact Us - opens contact page in browser.
 */
internal fun showContactUsDialogCoroutine(activity: Activity) {
    try {
        val contactPageUrl = "https://www.vendor.example/contact.html"
        
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(contactPageUrl))
        browserIntent.addCategory(Intent.CATEGORY_BROWSABLE)
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(Intent.createChooser(browserIntent, null))
        
    } catch (e: Exception) {
        // Any exception while parsing or starting the intent is recorded to Crashlytics, and the
        // user then sees an error dialog instead of a crash.
        FirebaseCrashlytics.getInstance().recordException(e)
        Utils.showDialog(
            Utils.getStringResource(R.string.error),
            Utils.getStringResource(R.string.could_not_open_browser),
            Utils.getStringResource(R.string.ok)
        )
    }
}
