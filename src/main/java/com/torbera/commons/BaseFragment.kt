package com.torbera.commons

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * Base of the app's screens. A screen that is busy answers false to [canNavigateBack], which
 * keeps the user on it (back press) and keeps the device in place (eject).
 */
abstract class BaseFragment : Fragment() {

    open suspend fun canNavigateBack(): Boolean = true

    /** The fragment manager that holds this screen, or null while it is not added. */
    fun fragmentManagerOrNull(): FragmentManager? = if (isAdded) parentFragmentManager else null
}
