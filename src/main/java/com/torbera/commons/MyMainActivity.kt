package com.torbera.commons

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.atomic.AtomicReference

/**
 * Base of the app's activities. It keeps the activity that was created or resumed last, so code
 * without a context of its own (dialogs, pickers, ads) can reach the screen.
 */
abstract class MyMainActivity : AppCompatActivity() {

    companion object {
        private val current = AtomicReference<MyMainActivity?>(null)
        @Volatile private var visible = false
        @Volatile private var foreground = false

        /** The activity on screen, or the last one created while none is. */
        fun currentActivity(): MyMainActivity? = current.get()

        /** True between onStart and onStop of the current activity. */
        fun isVisible(): Boolean = visible

        /** True between onResume and onPause of the current activity. */
        fun isInForeground(): Boolean = foreground
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        current.set(this)
    }

    override fun onStart() {
        super.onStart()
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
        current.compareAndSet(this, null)
        super.onDestroy()
    }
}
