/*
 * Starts MainActivity under Robolectric and walks the main menu to check which fragment each card
 * opens and that back returns to the menu. It also checks that root controls stay hidden with no
 * su on the host. It then shows that a late tap on the viewer card, while loadingState is true,
 * leaves the viewer in place. Each step pumps the main looper with idle before it checks the
 * fragment container.
 */
package com.torbera.usbfilemanager

import android.os.Looper
import android.view.View
import com.torbera.commons.MyApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Two seconds of looper time, more than the second in which the menu takes no tap.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    @Test
    fun startsToTheMenuAndEachCardOpensItsScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val screen = { activity.supportFragmentManager.findFragmentById(R.id.fragment_container_view) }
        assertTrue(screen() is MainMenuFragment)
        // No `su` on this host: the root controls stay hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.mode_layout).visibility)

        activity.findViewById<View>(R.id.card_filemanager).performClick()
        idle()
        assertTrue(screen() is FileManagerFragment)
        // With no device attached, the file manager shows its no-device text.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvNoDevice).visibility)
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(screen() is MainMenuFragment)

        // This card view is kept and tapped again after the menu has been replaced.
        val card = activity.findViewById<View>(R.id.card_open_file_system)
        card.performClick()
        idle()
        assertTrue(screen() is FsViewerFragment)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnPick).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnCreate).visibility)
        // A tap that reaches the menu's card after the menu left, while the viewer is busy: the viewer stays.
        val loading = MyApplication.FragmentState.getFragmentState().loadingState
        // Marks the viewer as busy through the shared state, so the late card tap must not change
        // screens.
        loading.value = true
        card.performClick()
        idle()
        assertTrue(screen() is FsViewerFragment)
        // Cleared again, or the back press below would also meet a busy viewer.
        loading.value = false
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(screen() is MainMenuFragment)
    }
}
