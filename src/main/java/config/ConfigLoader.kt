/*
 * Starts the ad flow again on the ad manager's own coroutine scope.
 */
package config

import android.app.Activity
import com.torbera.commons.AdsManager
import kotlinx.coroutines.launch

/** Loads the ad setup again, once the user has dealt with the ad blocker. */
object ConfigLoader {
    fun load(activity: Activity) {
        // Returns at once; runAdFlow runs in the launched coroutine.
        AdsManager.scope.launch { AdsManager.runAdFlow() }
    }
}
