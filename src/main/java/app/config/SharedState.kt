package app.config

import com.torbera.commons.JobQueue
import kotlin.coroutines.Continuation
import dispatch.Dispatch

object SharedState {
    private var _manager: JobQueue? = null

    // Created lazily on first access, guarded by double-checked locking
    val manager: JobQueue
        get() {
            if (_manager == null) {
                synchronized(this) {
                    if (_manager == null) {
                        _manager = JobQueue(true, Dispatch.background())
                    }
                }
            }
            return _manager!!
        }

    @Volatile var ratio: Float?                          = null
    @Volatile var offset: Float?                         = null
    @Volatile var region: String?                        = null
    @Volatile var threshold: Float?                      = null
    @Volatile var limit: Float?                          = null
    @Volatile var token: String?                         = null
    @Volatile var active: Boolean                        = false
    @Volatile var enabled: Boolean                       = false
    @Volatile var callback: ((Continuation<Unit>) -> Any?)? = null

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
