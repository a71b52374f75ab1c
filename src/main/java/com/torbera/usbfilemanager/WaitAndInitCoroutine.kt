/*
 * Waits for initialization to finish, then starts the root check, runInit, the first fragment and
 * USB setup. The root check and runInit are launched on the main scope and USB setup on the IO
 * dispatcher. None of these jobs is awaited, so the function returns once they are scheduled.
 */
package com.torbera.usbfilemanager

import android.view.View
import androidx.core.content.edit
import com.torbera.commons.MyApplication
import com.torbera.commons.USB
import com.torbera.commons.Utils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.shell.RootTools
import kotlin.time.Duration.Companion.milliseconds

suspend fun MainActivity.waitAndInit() {
    // Polls every 100 ms with no timeout until isInitializing becomes false.
    while (isInitializing) {
        delay(100.milliseconds)
    }
    MainScope().launch {
        try {
            val rooted = RootTools.checkRoot()
            // A device that is not rooted gets has_su set to false and a hidden modeLayout, and
            // runSetupRootAccess is skipped.
            if (rooted == RootTools.RootState.NOT_ROOTED) {
                Utils.prefs.edit { putBoolean("has_su", false) }
                modeLayout.visibility = View.GONE
                return@launch
            }
            modeLayout.visibility = View.VISIBLE
            // If root is present but not granted, modeLayout stays visible and runSetupRootAccess
            // still runs, with has_su set to false.
            if (rooted == RootTools.RootState.ROOTED_GRANTED) {
                Utils.prefs.edit { putBoolean("has_su", true) }
            } else {
                Utils.prefs.edit { putBoolean("has_su", false) }
            }
            runSetupRootAccess()
        } catch (e: Exception) {
            // Root detection failures are ignored
        }
    }
    MainScope().launch {
        runInit()
    }
    // The main menu is added only when no fragment is attached yet.
    if (supportFragmentManager.fragments.isEmpty()) {
        showFragmentSafely(MainMenuFragment())
    }
    CoroutineScope(Dispatchers.IO).launch {
        // This guard makes a repeat call skip both initialize and registerReceivers.
        if (USB.isInitialized()) return@launch
        USB.initialize(MyApplication.getApplication())

        USB.registerReceivers(MyApplication.getApplication())
    }
}
