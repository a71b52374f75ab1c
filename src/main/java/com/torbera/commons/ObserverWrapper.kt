/*
 * Adapts a Kotlin function into a lifecycle Observer that forwards each change to it.
 */
package com.torbera.commons

import androidx.lifecycle.Observer
import kotlin.Function
import kotlin.jvm.internal.FunctionAdapter

internal class ObserverWrapper<T>(private val function: (T) -> Unit): Observer<T>, FunctionAdapter {
    override fun onChanged(t: T) { function(t) }
    override fun getFunctionDelegate(): Function<*> { return function }
    override fun equals(other: Any?): Boolean {
        // Equality follows the wrapped function, so a new wrapper around the same function can
        // remove one registered earlier.
        if (other !is Observer<*> || other !is FunctionAdapter) { return false }
        return (getFunctionDelegate() == other.getFunctionDelegate())
    }
    override fun hashCode(): Int { return getFunctionDelegate().hashCode() }
}
