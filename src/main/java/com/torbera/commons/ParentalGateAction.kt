package com.torbera.commons

/**
 * Each invocation runs action again; nothing limits it to one call.
 */
class ParentalGateAction(val action: () -> Unit){
    operator fun invoke(){
        action()
    }
}
