/*
 * Compares typed input to an expected number, running onCorrect on a match, else showing a failure
 * dialog then onWrong.
 */
package com.torbera.commons

class ParentalGateCheck(
    private val expected: Int,
    private val onCorrect: () -> Unit,
    private val onWrong: () -> Unit
) : suspend (String) -> Unit {
    override suspend operator fun invoke(input: String) {
        // Whitespace is trimmed; non-numeric input becomes null, never matching.
        val ok = input.trim().toIntOrNull() == expected
        if (ok) onCorrect()
        else {
            Utils.showDialog(
                Utils.getStringResource(R.string.incorrect),
                Utils.getStringResource(R.string.parental_gate_failed),
                Utils.getStringResource(R.string.ok))
            onWrong()
        }
    }
}
