/*
 * Ejects the USB device unless the fragment on top reports work in progress; in that case a toast
 * asks the user to wait.
 */
package com.torbera.usbfilemanager

import com.torbera.commons.BaseFragment
import com.torbera.commons.R
import com.torbera.commons.ToastUtils
import com.torbera.commons.USB
import com.torbera.commons.Utils

/**
 * The last fragment in the manager's list is taken as the one on screen.
 */
suspend fun MainActivity.ejectUnlessBusy() {
    // With no fragments there is nothing to check, so the USB is not ejected.
    val lastFragment = supportFragmentManager.fragments.lastOrNull() ?: return
    
    // Only a BaseFragment can block leaving. Any other fragment ejects at once.
    if (lastFragment !is BaseFragment) {
        USB.eject()
        return
    }
    
    // For the file manager, canLeave is false while its loading flag is true.
    if (!lastFragment.canLeave()) {
        ToastUtils.showToast(
            Utils.getStringResource(R.string.please_wait_for_the_operation_to_complete)
        )
    } else {
        USB.eject()
    }
}
