/*
 * Suspends the caller for 100 milliseconds when run is called.
 */
package app.ps3

import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

internal class CopyIsoRangeDelay {

    suspend fun run() {
        delay(100.milliseconds)
    }
}
