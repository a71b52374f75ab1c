/*
 * Supplies Dispatchers.Default as a factory function for DispatcherProvider's default dispatcher.
 */
package io.bidmachine.analytics.internal.reflection

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal object DefaultDispatcher : (() -> CoroutineDispatcher) {
    override fun invoke(): CoroutineDispatcher = Dispatchers.Default
}
