/*
 * Adapts a plain callback into a suspend function calling it.
 */
package com.torbera.commons

class ParentalGateAction(val action: () -> Unit) : suspend () -> Unit {
    override suspend operator fun invoke(){
        action()
    }
}
