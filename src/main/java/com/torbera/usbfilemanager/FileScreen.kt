package com.torbera.usbfilemanager

import androidx.fragment.app.FragmentManager
import com.torbera.commons.BaseFragment
import com.torbera.commons.MyApplication
import com.torbera.commons.Utils
import kotlin.math.max

/**
 * What the shared file handlers (export, open, import, the partition grid, the listing) need from
 * a file screen: the file-system viewer and the USB file manager both are one.
 */
interface FileScreen {
    /** The screens' state: one holder, the one whose loading flag the ads check before they show. */
    val viewModel: MyApplication.FragmentState get() = MyApplication.FragmentState.getFragmentState()

    /** Where the screen's dialogs go, null while it is not added. */
    val manager: FragmentManager? get() = (this as? BaseFragment)?.fragmentManagerOrNull()

    /** "1.2 MB/s" for [bytes] copied in [ms] milliseconds. */
    fun computeSpeed(bytes: Long, ms: Long): String? = Utils.formatBytesSiValue(bytes * 1000 / max(1L, ms)) + "/s"
}
