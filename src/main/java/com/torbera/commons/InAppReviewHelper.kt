/*
 * Shows the Google Play in-app review flow at most once per five-day window, with the time of the
 * last finished flow kept in Utils.prefs. prefetchReview can request a ReviewInfo early and cache
 * it in the object's fields. askForReview then uses that cached object, or requests one itself. If
 * that request fails, it shows a dialog offering the store page instead. Once a launched flow
 * completes, the time is recorded and the cache is cleared, so each prompt needs a fresh
 * ReviewInfo.
 */
package com.torbera.commons

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.core.content.edit
import androidx.core.net.toUri
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory

object InAppReviewHelper {

    private const val TAG = "InAppReviewHelper"
    private const val LAST_PROMPT_TIME_KEY = "last_review_prompt_time"
    private const val MIN_DAYS_BETWEEN_PROMPTS = 5

    /**
     * Set only by a successful prefetch. It is cleared after any launched flow completes.
     */
    private var cachedReviewInfo: ReviewInfo? = null
    /**
     * Stops prefetchReview from starting a second request while one is still pending.
     */
    private var requestInFlight = false

    fun askForReview(activity: Activity) {
        // The five-day limit is checked before any Play call is made, so a cached ReviewInfo is
        // also held back inside the window.
        if(!canPromptForReview()) return

        val reviewManager = ReviewManagerFactory.create(activity)

        cachedReviewInfo?.let { reviewInfo ->
            launchReview(activity, reviewManager, reviewInfo)
            return
        }

        reviewManager
            .requestReviewFlow()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // A request made here is launched straight away and is not stored in
                    // cachedReviewInfo.
                    launchReview(activity, reviewManager, task.result)
                } else {
                    task.exception
                    Utils.showDialog(
                        Utils.getStringResource(R.string.rate_us_title),
                        Utils.getStringResource(R.string.rate_us_msg),
                        Utils.getStringResource(R.string.ok),
                        Utils.getStringResource(R.string.no),
                        { openStorePage(activity) },
                        {}
                    )
                }
            }
    }

    private fun launchReview(
        activity: Activity,
        reviewManager: ReviewManager,
        reviewInfo: ReviewInfo
    ) {
        val flow = reviewManager.launchReviewFlow(activity, reviewInfo)
        // The listener runs when the flow ends, whether or not the user left a review, so any
        // finished launch starts a new five-day window.
        flow.addOnCompleteListener { task ->
            recordPromptTime()

            cachedReviewInfo = null
        }
    }

    private fun openStorePage(context: Context) {
        try {
            // Tries the store app's market URI first. The new-task flag lets this start even when
            // the context is not an Activity.
            val marketUri = "market://details?id=${context.packageName}".toUri()
            val goToMarket = Intent(Intent.ACTION_VIEW, marketUri).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(goToMarket)
        } catch (e: Throwable) {
            // Fallback to browser
            val webUri = "https://play.google.com/store/apps/details?id=${context.packageName}".toUri()
            // The browser fallback is wrapped too, so a device with neither a store app nor a
            // browser just does nothing.
            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, webUri)) }
        }
    }

    fun prefetchReview(activity: Activity) {
        runCatching {
            // runCatching is inline, so this return leaves prefetchReview itself.
            if (!canPromptForReview() || requestInFlight || cachedReviewInfo != null) return

            requestInFlight = true

            val reviewManager = ReviewManagerFactory.create(activity)

            reviewManager.requestReviewFlow().addOnCompleteListener { task ->
                requestInFlight = false
                if (task.isSuccessful) {
                    cachedReviewInfo = task.result
                } else {
                    task.exception
                }
            }
        }.onFailure { e ->
            requestInFlight = false
        }
    }

    private fun recordPromptTime() {
        Utils.prefs.edit {
            putLong(LAST_PROMPT_TIME_KEY, System.currentTimeMillis())
        }
    }

    private fun canPromptForReview(): Boolean {
        val lastPrompt = Utils.prefs.getLong(LAST_PROMPT_TIME_KEY, 0L)
        // A stored value of 0 means no prompt has ever been recorded.
        if (lastPrompt == 0L) return true
        // toDays truncates. For example, 4 days 23 hours gives 4, which is below 5 and blocks the
        // prompt, while exactly 5 days gives 5 and allows it.
        val daysSince = java.util.concurrent.TimeUnit.MILLISECONDS.toDays(
            System.currentTimeMillis() - lastPrompt
        )
        return daysSince >= MIN_DAYS_BETWEEN_PROMPTS
    }
}
