/*
 * Runs regenerateUlCfgBlock on the IO dispatcher, passing its scope, and returns the Int result.
 */
package ps2

import bravalor.BravaLor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun regenerateUlCfg(
    bravaLor: BravaLor
        ): Int = withContext(Dispatchers.IO) {
        regenerateUlCfgBlock(bravaLor, this)
}
