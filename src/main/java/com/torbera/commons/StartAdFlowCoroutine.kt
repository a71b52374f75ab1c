/*
 * Lets a coroutine run the AdsManager ad flow.
 */
package com.torbera.commons

suspend fun startAdFlowCoroutine() {
    AdsManager.runAdFlow()
}
