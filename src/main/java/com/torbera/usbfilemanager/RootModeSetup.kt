/*
 * Sets up the root controls on the main screen. The grant button re-checks root and stores the
 * answer in has_su, the detect button acts on that stored answer, and the spinner picks USB's
 * mode.
 */
package com.torbera.usbfilemanager

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import app.shell.RootTools
import com.torbera.commons.USB
import com.torbera.commons.Utils
import kotlinx.coroutines.launch

/** The root buttons: grant asks `su` again; detect mounts the SD card once root is granted. */
fun MainActivity.setupRootButtons() {
    findViewById<View>(R.id.btn_grant_su).setOnClickListener {
        lifecycleScope.launch {
            // Any state other than ROOTED_GRANTED stores false, so a denied grant shows the button
            // again.
            Utils.prefs.edit { putBoolean("has_su", RootTools.checkRoot() == RootTools.RootState.ROOTED_GRANTED) }
            runSetupRootAccess()
        }
    }
    findViewById<View>(R.id.btn_detect_sdcard).setOnClickListener {
        // Goes by the stored has_su value, not a new check.
        if (Utils.prefs.getBoolean("has_su", false)) lifecycleScope.launch { mountSdcard() } else showSdCardError()
    }
}

/** The mode spinner chooses USB's mode: 0 the attached sticks, 1 the internal SD card (its detect button shows). */
fun MainActivity.setupModeSpinner() {
    val spinner = findViewById<Spinner>(R.id.mode_spinner)
    // A second call keeps the first adapter and listener.
    if (spinner.adapter != null) return
    spinner.adapter = ArrayAdapter.createFromResource(this, R.array.root_modes, android.R.layout.simple_spinner_item)
        .apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
    spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // The spinner position is stored as the mode number unchanged.
            USB.usbModeRef().set(position)
            findViewById<View>(R.id.btn_detect_sdcard).visibility = if (position == 1) View.VISIBLE else View.GONE
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }
}
