/*
 * Builds clients with configureClient applied and caches one of them behind clientLazy.
 */
package com.moloco.sdk.acm.http

import m9.c_2
import m9.j
import m9.m
import s9.c2
import s9.l1_2

internal object HttpClientFactory {
     /**
      * Each call builds a new client, while getClient reuses the cached one.
      */
     internal fun buildClient(): c_2 = m.b { it.configureClient() }

    internal val clientLazy: Lazy<c_2> = lazy { buildClient() }

    fun getClient() = clientLazy.value

    fun getDefaultClient() = getClient()

    private fun j.configureClient() {
        t(c2.j())

        t(l1_2.s())
    }
}
