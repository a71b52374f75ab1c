/*
 * Declares how a file screen obtains the observable path it displays.
 */
package com.torbera.commons

import androidx.lifecycle.LiveData

/** What publishes the path shown by a file screen. */
interface PathSource {
    fun pathLiveData(): LiveData<String>
}
