/*
 * Hands out coroutine dispatchers made by injected factory functions, each called at most once, on
 * first use, through lazy properties. getInstance returns one shared provider wired to
 * MainDispatcher, IoDispatcher and DefaultDispatcher.
 */
package io.bidmachine.analytics.internal.reflection

import kotlinx.coroutines.CoroutineDispatcher

internal class DispatcherProvider constructor(
    private val mainFactory: () -> CoroutineDispatcher,
    private val ioFactory: () -> CoroutineDispatcher,
    private val defaultFactory: () -> CoroutineDispatcher
) {

    companion object {
        private val default = DispatcherProvider(
            MainDispatcher,
            IoDispatcher,
            DefaultDispatcher
        )

        fun getInstance() = default
    }

    private val mainDispatcher by lazy { mainFactory() }
    private val ioDispatcher by lazy { ioFactory() }
    private val defaultDispatcher by lazy { defaultFactory() }

    fun getDefaultDispatcher() = defaultDispatcher

    fun getIoDispatcher() = ioDispatcher

}
