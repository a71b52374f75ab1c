/*
 * Loads consent information by resolving a request context from the parameters, writing a form
 * file, running a throttled load and mapping the response's CMP type to a status-based or
 * UMP-based ConsentInformation. Any failure along the way comes back as a failed Result instead of
 * a thrown exception.
 */
package com.appodeal.consent.networking

import com.appodeal.consent.CmpType
import com.appodeal.consent.ConsentInformation
import com.appodeal.consent.ConsentUpdateRequestParameters
import com.appodeal.consent.StatusConsentInformation
import com.appodeal.consent.UmpConsentInformation
import com.appodeal.consent.cache.CacheWriter
import com.appodeal.consent.cache.ConsentCacheStore
import com.appodeal.consent.logger.ConsentLogger
import com.appodeal.consent.parameters.ConsentParametersResolver
import com.appodeal.consent.ump.UmpConsentLoader

class ConsentInfoLoader {

    suspend fun loadConsentInfo(
        parameters: ConsentUpdateRequestParameters,
        cache: ConsentCacheStore
    ): Result<ConsentInformation> = runCatching {
        val context = ConsentParametersResolver.resolve(parameters)
        val request = ConsentInfoRequest(context, parameters, cache)

        // The form file is written before the request runs, because the throttled load is built
        // with it.
        val formFile = CacheWriter.write(context)

        // getOrThrow turns a failed throttled Result into an exception, which the enclosing
        // runCatching catches.
        val response = Throttle.execute(LoadConsentInfoResult(request, formFile)).getOrThrow()
        ConsentLogger.log("[FileLoader] - Response: $response")

        // Because this when is the block's result, every CmpType needs a branch.
        when (response.cmpType) {
            CmpType.None -> {
                ConsentLogger.log("[FileLoader] - None. Status ${response.status}, Consent Form file: $formFile")
                StatusConsentInformation(response.status)
            }
            CmpType.Ump -> {
                ConsentLogger.log("[FileLoader] - UMP.")
                UmpConsentInformation(UmpConsentLoader.load(parameters))
            }
        }
    }
}
