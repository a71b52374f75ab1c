package app.shell

import shell.FsResult

/** Marks this [FsResult] as ready by publishing `true` to its ready state. */
internal fun FsResult.markReady() {
    // This is idempotent: repeated calls leave ready at true.
    ready.value = true
}
