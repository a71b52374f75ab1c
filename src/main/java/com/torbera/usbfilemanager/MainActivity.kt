/*
 * Runs the main screen. onCreate installs the splash, then builds the toolbar, device panel, coins
 * and ads, help button, back handling and root buttons in that order, and then starts waitAndInit.
 * Screens replace each other in fragment_container_view, and back walks the stack until the
 * activity finishes.
 */
package com.torbera.usbfilemanager

import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.billing.showContactUsDialogCoroutine
import com.torbera.commons.BaseFragment
import com.torbera.commons.MyMainActivity
import com.torbera.commons.Utils
import kotlinx.coroutines.launch

/**
 * The launcher: the toolbar, the device panel and the screens in fragment_container_view, the main
 * menu first.
 */
class MainActivity : MyMainActivity() {
    /** waitAndInit waits while this is set. */
    @Volatile var isInitializing = true
    /** The splash screen stays while this is set. */
    @Volatile var keepSplash = true
    /**
     * Assigned in onCreate before setupDeviceUi and startCoinsAndAds run; reading either before
     * that throws.
     */
    lateinit var modeLayout: View
    lateinit var coinsLayout: View

    override fun onCreate(savedInstanceState: Bundle?) {
        // The condition is checked before each frame while the splash shows, so clearing
        // keepSplash from any thread lets it go.
        installSplashScreen().setKeepOnScreenCondition { keepSplash }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))
        modeLayout = findViewById(R.id.mode_layout)
        coinsLayout = findViewById(R.id.coins_layout)
        setupDeviceUi()
        startCoinsAndAds()
        findViewById<View>(R.id.ib_help).setOnClickListener { showContactUsDialogCoroutine(this) }
        // Enabled from the start, so this callback takes every back press while the activity is
        // started; handleBackPress suspends, so it runs in a coroutine.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                lifecycleScope.launch { handleBackPress() }
            }
        })
        setupRootButtons()
        // Cleared only after every setup step above has returned, and before waitAndInit starts.
        isInitializing = false
        lifecycleScope.launch { waitAndInit() }
    }

    /** Shows [fragment] as the screen; every screen but the first can be left with back. */
    fun showFragmentSafely(fragment: Fragment) {
        // A commit after the state is saved would throw, so the request is dropped instead.
        if (isFinishing || supportFragmentManager.isStateSaved) return
        val transaction = supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container_view, fragment)
        // Only a screen that replaces another goes on the back stack; the first screen has nothing
        // to return to.
        if (supportFragmentManager.findFragmentById(R.id.fragment_container_view) != null) {
            transaction.addToBackStack(null)
        }
        transaction.commit()
        // Runs the commit at once, so the new screen is in place when this returns.
        supportFragmentManager.executePendingTransactions()
    }

    /** Back leaves the screen unless it is busy; from the first screen it closes the app. */
    suspend fun runHandleBackPress() {
        val screen = supportFragmentManager.findFragmentById(R.id.fragment_container_view)
        // A BaseFragment that refuses navigation takes the press, and nothing is popped.
        if (screen is BaseFragment && !screen.canNavigateBack()) return
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStackImmediate()
        } else {
            finish()
        }
    }

    /** The create-image form answers the viewer's map request. */
    override fun pickMap(callback: ActivityResultCallback<ActivityResult>) = showCreateImageForm(callback)

    /** Sets up what root mode offers, once root was detected: the mode spinner, and the grant button until root is granted. */
    fun runSetupRootAccess() {
        setupModeSpinner()
        // Example: has_su true hides the grant button; a missing or false value shows it.
        findViewById<View>(R.id.btn_grant_su).visibility = if (Utils.prefs.getBoolean("has_su", false)) View.GONE else View.VISIBLE
    }

    /** The start-up work that runs beside the root check. */
    suspend fun runInit() {
        dismissSplash()
    }
}
