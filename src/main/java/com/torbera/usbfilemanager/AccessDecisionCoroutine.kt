package com.torbera.usbfilemanager

import app.config.f2
import app.config.q_2
import app.config.u_2

/**
 * Returns the pair from u_2.u() unchanged, suspending while that call runs.
 */
suspend fun accessDecisionCoroutine(): Pair<q_2, f2> {
    return u_2.u()
}
