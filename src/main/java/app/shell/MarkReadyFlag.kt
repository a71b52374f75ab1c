package app.shell

import shell.RootBlockDevice

/** Marks this [RootBlockDevice] as ready by publishing `true` to its ready state. */
internal fun RootBlockDevice.markReady() {
    // This is idempotent: repeated calls leave ready at true.
    ready.value = true
}
