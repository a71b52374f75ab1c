/*
 * Works out whether ads may be personalized and whether access is allowed, using the Play
 * age-signals service, and caches the answer. Until an answer is stored, both getters report the
 * adult values, PERSONALIZED and ENABLED. Callers register callbacks, which queue while a single
 * request is in flight. A success, a failure or a fallback stores a status and then flushes the
 * whole queue at once. `initialize` must create the manager before a check can query the service.
 * `reset` wipes everything, so it must be called again after that.
 */
package app.config

import android.content.Context
import com.google.android.play.agesignals.AgeSignalsManager
import com.google.android.play.agesignals.AgeSignalsManagerFactory
import com.google.android.play.agesignals.AgeSignalsRequest
import com.google.android.play.agesignals.AgeSignalsResult
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

object AgeSafetyManager {
    const val TAG = "AgeSafetyManager"

    @Volatile
    private var manager: AgeSignalsManager? = null

    /**
     * Null means no answer is stored yet. The public getter below hides this by returning the
     * adult default.
     */
    @Volatile
    private var _personalization: AdPersonalization? = null
    val personalization: AdPersonalization
        get() = _personalization ?: AdPersonalization.PERSONALIZED

    @Volatile
    private var _accessState: AccessStatus? = null
    val accessState: AccessStatus
        get() = _accessState ?: AccessStatus.ENABLED

    private var checkInProgress = false
    private val pendingCallbacks = ArrayList<(AdPersonalization, AccessStatus) -> Unit>()

    @Synchronized
    fun checkUserAccess(callback: (AdPersonalization, AccessStatus) -> Unit) {
        try {
            // When a status is cached, the callback runs at once on the caller's thread and
            // nothing is queued.
            if (hasStatus()) {
                callback(personalization, accessState)
                return
            }

            pendingCallbacks.add(callback)

            // Only one request runs at a time; waiting callbacks are flushed together
            if (!checkInProgress) {
                checkInProgress = true
                requestAgeSignals()
            }
        } catch (e: Exception) {
            // The callback was probably queued already, so flushing answers it together with any
            // others with the adult default.
            applyAdultDefault("Exception in checkUserAccessSync: ${e.message}")
            flushCallbacks()
        }
    }

    /**
     * Resumes as soon as `checkUserAccess` answers, which is immediately when a status is cached.
     */
    suspend fun awaitUserAccess(): Pair<AdPersonalization, AccessStatus> = suspendCancellableCoroutine { cont ->
        checkUserAccess { personalization, accessState ->
            cont.resume(Pair(personalization, accessState))
        }
    }

    fun hasStatus(): Boolean = _personalization != null && _accessState != null

    /**
     * Only the first call creates a manager. `clearStatus` discards any fallback stored before
     * initialization, so the next check queries the service instead of answering from cache.
     */
    fun initialize(context: Context) {
        try {
            synchronized(this) {
                if (manager == null) {
                    manager = AgeSignalsManagerFactory.create(context)
                    clearStatus()
                }
            }
        } catch (e: Exception) {
            // A status is now stored, so later checks return the adult default at once without
            // trying the service.
            applyAdultDefault("Initialization failed")
        }
    }

    /**
     * Queued callbacks are dropped without being invoked. The manager is cleared, so `initialize`
     * is needed before the next real query.
     */
    @Synchronized
    fun reset() {
        _personalization = null
        _accessState = null
        manager = null
        pendingCallbacks.clear()
        checkInProgress = false
    }

    private fun requestAgeSignals() {
        try {
            // Without `initialize`, every check ends here and settles on the adult default.
            val mgr = manager ?: run {
                applyAdultDefault("Manager not initialized")
                flushCallbacks()
                return
            }

            val request = AgeSignalsRequest.builder().build()
            // The listeners fire later. `processResult` and `failCheck` each take the lock and
            // flush the queue.
            mgr.checkAgeSignals(request)
                .addOnSuccessListener { result -> processResult(result) }
                .addOnFailureListener { exception -> failCheck(exception) }
        } catch (e: Exception) {
            failCheck(e)
        }
    }

    @Synchronized
    private fun processResult(result: AgeSignalsResult?) {
        try {
            if (result == null) {
                applyAdultDefault("Null result")
                flushCallbacks()
                return
            }

            // A missing status is treated as unknown (4). An 18+ user has no upper age bound, so
            // the lower one stands in for it; a missing or non-positive age counts as 0
            val status = result.userStatus() ?: 4
            // For example, upper null and lower 18 gives 18. Both null gives 0. An upper of -1 is
            // clamped to 0 on the next line.
            var age = result.ageUpper() ?: result.ageLower() ?: 0
            if (age <= 0) age = 0

            // Status codes: 0 verified, 1 supervised, 2 approval pending, 3 approval denied, 4 unknown
            when (status) {
                0 -> {
                    setStatus(
                        AdPersonalization.PERSONALIZED,
                        AccessStatus.ENABLED,
                        "Verified adult account"
                    )
                }
                1 -> {
                    // Supervised accounts are classified only by age, so a missing age (0) falls
                    // into the under-13 branch.
                    applyAgeRules(age)
                }
                2 -> {
                    setStatus(
                        AdPersonalization.CONTEXTUAL,
                        AccessStatus.DISABLED_PENDING_APPROVAL,
                        "Pending parental approval"
                    )
                }
                3 -> {
                    setStatus(
                        AdPersonalization.CONTEXTUAL,
                        AccessStatus.DISABLED,
                        "Access denied by parent"
                    )
                }
                4 -> {
                    applyAdultDefault("Unknown verification status")
                }
                else -> {
                    applyAdultDefault("Unexpected status: $status")
                }
            }

            flushCallbacks()
        } catch (e: Exception) {
            applyAdultDefault("Error processing result: ${e.message}")
            flushCallbacks()
        }
    }

    /**
     * Worked cases: age 0 or 12 gives CONTEXTUAL and DISABLED, 15 gives PARENTAL_CONSENT_REQUIRED,
     * and 18 or 40 gives PERSONALIZED and ENABLED.
     */
    private fun applyAgeRules(age: Int) {
        when {
            age < 13 -> setStatus(
                AdPersonalization.CONTEXTUAL,
                AccessStatus.DISABLED,
                "Child under 13 (COPPA compliance)"
            )
            age < 18 -> setStatus(
                AdPersonalization.CONTEXTUAL,
                AccessStatus.PARENTAL_CONSENT_REQUIRED,
                "Teen 13-17 (requires parental gate)"
            )
            else -> {
                setStatus(
                    AdPersonalization.PERSONALIZED,
                    AccessStatus.ENABLED,
                    "Supervised account 18+"
                )
            }
        }
    }

    @Synchronized
    private fun setStatus(personalization: AdPersonalization, access: AccessStatus, reason: String) {
        _personalization = personalization
        _accessState = access
    }

    @Synchronized
    fun applyAdultDefault(reason: String) {
        setStatus(AdPersonalization.PERSONALIZED, AccessStatus.ENABLED, "Adult default: $reason")
    }

    @Synchronized
    private fun failCheck(e: Throwable?) {
        applyAdultDefault("Check failed: ${e?.message}")
        flushCallbacks()
    }

    @Synchronized
    private fun flushCallbacks() {
        try {
            // Read once, so every queued callback receives the same pair.
            val personalization = personalization
            val access = accessState

            for (callback in pendingCallbacks) {
                try {
                    callback(personalization, access)
                } catch (e: Exception) {
                    // A failing callback must not keep the others from running
                }
            }

            pendingCallbacks.clear()
        } finally {
            // Runs even if iteration throws, so a later check can start a fresh request instead of
            // waiting forever.
            checkInProgress = false
        }
    }

    @Synchronized
    private fun clearStatus() {
        _personalization = null
        _accessState = null
    }
}
