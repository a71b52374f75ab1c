/*
 * Shows a menu with two cards that open the file manager screen or the file system viewer screen.
 * onViewCreated wires both cards to this fragment's onClick. onClick drops rapid repeat taps and
 * opens a screen only when this fragment is the topmost one in its fragment manager. Failures
 * while saving or restoring state are recorded to Crashlytics instead of being thrown.
 */
package com.torbera.usbfilemanager

import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.torbera.commons.BaseFragment
import com.torbera.commons.MixCardView
import com.torbera.commons.MyMainActivity

class MainMenuFragment : BaseFragment(), View.OnClickListener {

    @Volatile private lateinit var fileManager: MixCardView
    @Volatile private lateinit var fsViewer: MixCardView
    /**
     * Milliseconds since boot of the last accepted tap, which onClick uses to drop repeat taps.
     */
    @Volatile private var lastClickTime: Long = 0

    override fun onCreateView(  inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
     
        return inflater.inflate(R.layout.fragment_main, container, false)
        
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fileManager = view.findViewById(R.id.card_filemanager)
        fileManager.setOnClickListener(this)
        fsViewer = view.findViewById(R.id.card_open_file_system)
        fsViewer.setOnClickListener(this)
    }
    /**
     * Always lets the user leave this screen.
     */
    override suspend fun canNavigateBack(): Boolean {
        return true
    }
    override fun onClick(view: View?) {
		// Any exception, including one from a null current activity, is swallowed, so a failed tap
		// does nothing.
		try {
			// Example: a tap at 5400 ms, after one accepted at 4800 ms, is dropped because 600 <
			// 1000, and the dropped tap does not reset the timer.
			if (SystemClock.elapsedRealtime() - lastClickTime < 1000) return
			lastClickTime = SystemClock.elapsedRealtime()
			// One back press when another fragment is on top (none when this one has no manager);
			// the checks below open a screen only once this fragment is the topmost one.
			if ((fragmentManagerOrNull()?.fragments?.lastOrNull() ?: this) !is MainMenuFragment)
                 MyMainActivity.currentActivity()!!.onBackPressedDispatcher.onBackPressed()
            when (view?.id) {
				R.id.card_filemanager -> {
					if (fragmentManagerOrNull()?.fragments?.lastOrNull() is MainMenuFragment) (MyMainActivity.currentActivity()!! as MainActivity).showFragmentSafely(FileManagerFragment())
				}
                R.id.card_open_file_system -> {
                    if (fragmentManagerOrNull()?.fragments?.lastOrNull() is MainMenuFragment) (MyMainActivity.currentActivity()!! as MainActivity).showFragmentSafely(FsViewerFragment())
                }
			}
		} catch (e: Exception) {
		}
    }

    override fun onSaveInstanceState(outState: Bundle) {
        try {
            // A failure in the base save is logged instead of crashing, and onViewStateRestored
            // handles restore the same way.
            super.onSaveInstanceState(outState)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        try {
            super.onViewStateRestored(savedInstanceState)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

}
