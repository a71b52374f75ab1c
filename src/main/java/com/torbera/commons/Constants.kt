/*
 * Holds a single app-wide constant string.
 */
package com.torbera.commons

object Constants {
    /** The picker mode that asks for read access only ("rw" asks for writing too). */
    const val ACTION_PICK = "r"
}
