/*
 * Process-wide holder of a lazily built job queue and loosely grouped volatile settings. All of
 * them stay null or false until set. `reset` returns every value to that state.
 */
package app.config

import com.torbera.commons.JobQueue
import kotlin.coroutines.Continuation
import dispatch.Dispatch

object SharedState {
    @Volatile private var _manager: JobQueue? = null

    // Created lazily on first access, guarded by double-checked locking; the value is read once
    // into a local, so a reset between the check and the return cannot turn it into null
    val manager: JobQueue
        get() {
            var m = _manager
            if (m == null) {
                synchronized(this) {
                    m = _manager
                    if (m == null) {
                        m = JobQueue(true, Dispatch.background())
                        _manager = m
                    }
                }
            }
            return m!!
        }

    /**
     * Each field is volatile on its own, so writes are visible across threads, but several fields
     * are never read together under one lock.
     */
    @Volatile var ratio: Float?                          = null
    @Volatile var offset: Float?                         = null
    @Volatile var region: String?                        = null
    @Volatile var threshold: Float?                      = null
    @Volatile var limit: Float?                          = null
    @Volatile var token: String?                         = null
    @Volatile var active: Boolean                        = false
    @Volatile var enabled: Boolean                       = false
    @Volatile var callback: ((Continuation<Unit>) -> Any?)? = null

    /**
     * Dropping the queue makes the next `manager` read build a new `JobQueue`. Callers holding the
     * earlier instance keep that one.
     */
    fun reset() {
        _manager  = null
        ratio     = null
        offset    = null
        region    = null
        threshold = null
        limit     = null
        token     = null
        active    = false
        enabled   = false
        callback  = null
    }
}
