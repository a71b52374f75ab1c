package host

import com.torbera.commons.MyApplication
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplication

/**
 * The host's part: Robolectric calls Application.onTerminate after every test, which a device
 * never does, and MyApplication ends the process there. The test JVM keeps running instead.
 */
@Implements(MyApplication::class)
class ShadowMyApplication : ShadowApplication() {
    @Implementation
    protected fun onTerminate() {
    }
}
