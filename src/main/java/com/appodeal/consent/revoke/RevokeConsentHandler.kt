/*
 * Revokes consent based on the kind of consent information held. UMP consent is reset through the
 * UMP SDK, status consent is wiped from the cache, and null does nothing, so the call succeeds.
 */
package com.appodeal.consent.revoke

import android.content.Context
import com.appodeal.consent.ConsentInformation
import com.appodeal.consent.StatusConsentInformation
import com.appodeal.consent.UmpConsentInformation
import com.appodeal.consent.cache.CacheFiles
import com.appodeal.consent.cache.ConsentCacheStore
import com.google.android.ump.UserMessagingPlatform
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RevokeConsentHandler {

    suspend fun revokeConsent(
        context: Context,
        consentCache: ConsentCacheStore,
        currentConsentInfo: ConsentInformation?
    ): Result<Unit> = runCatching {
        when (currentConsentInfo) {
            is UmpConsentInformation -> {
                val information = UserMessagingPlatform.getConsentInformation(context)
                information.reset()
            }
            is StatusConsentInformation ->
                withContext(Dispatchers.IO) {
                    // The cache is prepared with the application context before any clearing. The
                    // whole cache and then each entry in CacheFiles.all are cleared on the IO
                    // dispatcher.
                    consentCache.prepare(context.applicationContext)
                    consentCache.clearCache()
                    CacheFiles.all.forEach { file ->
                        consentCache.clearCacheEntry(file)
                    }
                }
            null -> Unit
        }
    }
}
