/*
 * Stand-in for Play Age Signals (com.google.android.play:age-signals), which needs the Play Store.
 * There is no store here, so there are no signals: a check answers with no status and no age,
 * unless a test hands the stand-in the answer of a supervised account through
 * AgeSignalsManagerFactory.answer. Called members only.
 */
package com.google.android.play.agesignals

import android.content.Context
import com.google.android.gms.tasks.Task

class AgeSignalsRequest private constructor() {
    class Builder {
        fun build() = AgeSignalsRequest()
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

class AgeSignalsResult(private val userStatus: Int?, private val ageUpper: Int?, private val ageLower: Int? = null) {
    fun userStatus(): Int? = userStatus
    fun ageUpper(): Int? = ageUpper
    fun ageLower(): Int? = ageLower
}

class AgeSignalsManager internal constructor(private val answer: AgeSignalsResult) {
    fun checkAgeSignals(request: AgeSignalsRequest): Task<AgeSignalsResult> = Task.forResult(answer)
}

object AgeSignalsManagerFactory {
    /** What the stand-in store answers; no signals unless a test sets one. */
    @Volatile
    var answer = AgeSignalsResult(null, null)

    @JvmStatic
    fun create(context: Context): AgeSignalsManager = AgeSignalsManager(answer)
}
