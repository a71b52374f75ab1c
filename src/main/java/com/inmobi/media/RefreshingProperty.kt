/*
 * Property delegate whose value is replaced by the result of refreshLogic, computed in a coroutine
 * on ScopeHolder.scope. Reads never wait, so they return the earlier value until that coroutine
 * stores the new one.
 */
package com.inmobi.media

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

import kotlinx.coroutines.launch

class RefreshingProperty(
    inValue: Any?,
    val refreshLogic: () -> Any?,
    val refreshOnAccess: Boolean = false,
    refreshOnInit: Boolean = false
) : ReadOnlyProperty<Any?, Any?> {

    @Volatile
    var value = inValue
    var refreshed = false

    private val refreshing = AtomicBoolean(false)

    init {
        if (refreshOnInit) {
            refresh()
        }
    }

    // Only one refresh runs at a time; the new value is computed in the background.
    private fun refresh() {
        if (refreshing.compareAndSet(false, true)) {
            refreshed = true
            ScopeHolder.scope.launch {
                value = refreshLogic.invoke()
                refreshing.set(false)
            }
        }
    }

    override fun getValue(thisRef: Any?, property: KProperty<*>): Any? {
        // Without refreshOnAccess only one refresh happens: init or the first read sets refreshed,
        // so later reads skip this.
        if (refreshOnAccess || !refreshed) {
            refresh()
        }
        return value
    }
}
