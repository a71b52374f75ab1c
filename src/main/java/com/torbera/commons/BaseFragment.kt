/*
 * Lets subclasses override the two answers, which both allow by default; canNavigateBack may
 * suspend. fragmentManagerOrNull checks isAdded first because parentFragmentManager throws when
 * the fragment is unattached.
 */
package com.torbera.commons

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * Base of the app's screens. [canNavigateBack] answers a back press (false keeps the user on the
 * screen, which may go up a level itself); [canLeave] false keeps the device in place (eject)
 * while the screen is busy.
 */
abstract class BaseFragment : Fragment() {

    open suspend fun canNavigateBack(): Boolean = true

    open fun canLeave(): Boolean = true

    /** The fragment manager that holds this screen, or null while it is not added. */
    fun fragmentManagerOrNull(): FragmentManager? = if (isAdded) parentFragmentManager else null
}
