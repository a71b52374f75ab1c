package com.torbera.usbfilemanager

import app.config.AccessStatus
import app.config.AdPersonalization
import app.config.AgeSafetyManager
import com.torbera.commons.MyApplication

/**
 * Sets up the age check once, then returns the pair from AgeSafetyManager.awaitUserAccess()
 * unchanged, suspending while that call runs.
 */
suspend fun accessDecisionCoroutine(): Pair<AdPersonalization, AccessStatus> {
    AgeSafetyManager.initialize(MyApplication.getApplication())
    return AgeSafetyManager.awaitUserAccess()
}
