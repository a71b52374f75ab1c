/*
 * Implements ConsentForm on top of the UMP SDK form. prepareForm loads the form on the main
 * dispatcher and suspends until a load listener resumes it. show starts the display flow in a
 * main-thread coroutine scope.
 */
package com.appodeal.consent.ump

import android.app.Activity
import android.content.Context
import com.appodeal.consent.ConsentForm
import com.appodeal.consent.OnConsentFormDismissedListener
import com.appodeal.consent.logger.ConsentLogger
import com.google.android.ump.UserMessagingPlatform
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class UmpConsentForm() : ConsentForm {

    private var consentForm: com.google.android.ump.ConsentForm? = null

    private val dispatcher = Dispatchers.Main.immediate
    private val scope = CoroutineScope(dispatcher)

    /**
     * Returns at once, since the display work runs in a coroutine launched on the main dispatcher.
     */
    override fun show(activity: Activity, listener: OnConsentFormDismissedListener?) {
        scope.launch {
            ShowConsentFormContinuation(activity, listener)
        }
    }

    suspend fun prepareForm(context: Context): Result<Unit> {
        ConsentLogger.log("[UMP] UmpConsentForm - prepare", null)
        return withContext(dispatcher) {
            // Suspends until FormLoadedListener, which is also given this form, or
            // FormLoadFailedListener resumes the continuation.
            suspendCancellableCoroutine { continuation ->
                UserMessagingPlatform.loadConsentForm(
                    context,
                    FormLoadedListener(this@UmpConsentForm, continuation),
                    FormLoadFailedListener(continuation)
                )
            }
        }
    }
}
