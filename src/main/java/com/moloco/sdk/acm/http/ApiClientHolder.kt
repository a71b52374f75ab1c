/*
 * Stores the first configured client and URL and lazily builds one shared service from them.
 */
package com.moloco.sdk.acm.http

import m9.c_2

internal object ApiClientHolder {
    private lateinit var httpClient: c_2
    private lateinit var apiUrl: String

    fun configure(httpClient: c_2, apiUrl: String) {
        // Later calls are ignored, even with different arguments.
        if (!::httpClient.isInitialized) {
            this.httpClient = httpClient
            this.apiUrl = apiUrl
        }
    }

    /**
     * Calling getService before configure throws, because the lateinit fields are read here.
     */
    private val service by lazy { Throttle(httpClient, apiUrl) }

    fun getService(): HttpCallExecutor = service
}
