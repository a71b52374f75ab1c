/*
 * Tracks the app's live activity in companion-object fields and sends every document-picker
 * request through one registered launcher. The lifecycle overrides update the shared reference and
 * the visible and foreground flags, so the static accessors read whichever instance last went
 * through onCreate or onStart. pickDirectory, pickItem and pickItems all go through pick. pick
 * stores the caller's callback and launches the intent, and the launcher's result handler hands
 * the result to that callback once.
 */
package com.torbera.commons

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.atomic.AtomicReference

/**
 * Base of the app's activities. It keeps the activity that was created or resumed last, so code
 * without a context of its own (dialogs, pickers, ads) can reach the screen.
 */
abstract class MyMainActivity : AppCompatActivity() {

    companion object {
        /**
         * Shared by every instance. onCreate and onStart write it, and onDestroy clears it only
         * when it still holds the dying instance.
         */
        private val current = AtomicReference<MyMainActivity?>(null)
        /**
         * A single flag for the whole app. Whichever instance last ran onStart or onStop decides
         * its value.
         */
        @Volatile private var visible = false
        @Volatile private var foreground = false

        /** The activity on screen, or the last one created while none is. */
        fun currentActivity(): MyMainActivity? = current.get()

        /** True between onStart and onStop of the current activity. */
        fun isVisible(): Boolean = visible

        /** True between onResume and onPause of the current activity. */
        fun isInForeground(): Boolean = foreground
    }

    /**
     * Holds at most one waiting callback. The result handler reads it and then clears it.
     */
    private var pendingPick: ActivityResultCallback<ActivityResult>? = null
    /**
     * Registered while the activity object is constructed, because the result API must be
     * registered before the activity is started.
     */
    private val picker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val callback = pendingPick
        // Cleared before the callback runs. A callback that starts another pick therefore keeps
        // its new callback instead of having it wiped.
        pendingPick = null
        callback?.onActivityResult(result)
    }

    /** Asks the document picker for a folder (a SAF tree). */
    fun pickDirectory(callback: ActivityResultCallback<ActivityResult>) =
        pick(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), callback)

    /** Asks the document picker for one file. */
    fun pickItem(callback: ActivityResultCallback<ActivityResult>) = pick(openDocument(), callback)

    /** Asks the document picker for one or more files. */
    fun pickItems(callback: ActivityResultCallback<ActivityResult>) =
        pick(openDocument().putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), callback)

    /** Asks for a set of named values; a screen that offers such a form answers it. */
    open fun pickMap(callback: ActivityResultCallback<ActivityResult>) =
        callback.onActivityResult(ActivityResult(Activity.RESULT_CANCELED, null))

    /**
     * Shows only documents that can be opened as a stream, of any MIME type.
     */
    private fun openDocument() =
        Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")

    private fun pick(intent: Intent, callback: ActivityResultCallback<ActivityResult>) {
        // A second pick before the first result replaces the stored callback, so only the latest
        // caller receives the result.
        pendingPick = callback
        // The persistable grant is what lets Uri.open in UriBuckets keep access through
        // takePersistableUriPermission.
        picker.launch(
            intent.addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            )
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set at creation so code can reach the activity even before it starts.
        current.set(this)
    }

    override fun onStart() {
        super.onStart()
        // Set again on start, so returning to an already created activity makes it current again.
        current.set(this)
        visible = true
    }

    override fun onResume() {
        super.onResume()
        foreground = true
    }

    override fun onPause() {
        foreground = false
        super.onPause()
    }

    override fun onStop() {
        visible = false
        super.onStop()
    }

    override fun onDestroy() {
        // compareAndSet leaves a newer activity in place when an older one is destroyed after it.
        current.compareAndSet(this, null)
        super.onDestroy()
    }
}
