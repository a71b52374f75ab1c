/*
 * Outcome of a run; outputPath stays null unless set.
 */
package app.ps3

data class Ps3OperationResult(
    val success: Boolean,
    val message: String,
    val outputPath: String? = null
)
