/*
 * Decides whether to ask the user to rate the app, and opens the store listing if they agree.
 * checkForReview reads shared preferences on the IO dispatcher, then shows the dialog on the main
 * thread. Its two buttons write the state that later checks read: a reviewed flag that stops all
 * future prompts, or a next-prompt timestamp that defers them.
 */
package com.torbera.commons

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.edit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit

object WriteReviewHelper {
    const val KEY_REVIEWED = "reviewed"
    const val KEY_NEXT_REVIEW_PROMPT_TIME = "next_review_prompt_time"
    const val MARKET_URL_PREFIX = "market://details?id="
    const val PLAY_STORE_URL_PREFIX = "https://play.google.com/store/apps/details?id="
    const val HOURS_BETWEEN_PROMPTS = 24L

    suspend fun checkForReview(context: Context) {
        // Preference reads run off the main thread, and the block yields false as soon as a gate
        // fails.
        val shouldShow = withContext(Dispatchers.IO) {
            if (Utils.prefs.getBoolean(KEY_REVIEWED, false)) return@withContext false

            val nextPromptTime = Utils.prefs.getLong(KEY_NEXT_REVIEW_PROMPT_TIME, 0L)
            // The default of 0 lets the first check pass; after a decline the stored time is now
            // plus 24 hours, so declining at t blocks prompts until t + 86,400,000 ms.
            if (System.currentTimeMillis() < nextPromptTime) return@withContext false

            // Prompts only when Google Play is reported available, checked with the application
            // context rather than the passed one.
            Utils.isGooglePlayAvailable(MyApplication.getApplication())
        }

        if (!shouldShow) return

        withContext(Dispatchers.Main) {
            // The activity may have finished during the IO step, so no dialog is shown on it in
            // that case.
            if (context is Activity && (context.isFinishing || context.isDestroyed)) return@withContext

            Utils.showDialog(
                Utils.getStringResource(R.string.rate_us_title),
                Utils.getStringResource(R.string.rate_us_msg),
                Utils.getStringResource(R.string.ok),
                Utils.getStringResource(R.string.no),
                onPositive = {
                    Utils.prefs.edit {
                        putBoolean(KEY_REVIEWED, true)
                        // Drops the stale postpone time, since the reviewed flag now stops all
                        // prompts.
                        remove(KEY_NEXT_REVIEW_PROMPT_TIME)
                    }
                    openStoreListing(context)
                },
                onNegative = {
                    // Postpone the next prompt instead of asking again right away
                    val nextPrompt = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(HOURS_BETWEEN_PROMPTS)
                    Utils.prefs.edit { putLong(KEY_NEXT_REVIEW_PROMPT_TIME, nextPrompt) }
                }
            )
        }
    }

    fun openStoreListing(context: Context) {
        val packageName = context.packageName
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("$MARKET_URL_PREFIX$packageName")).apply {
                    // The new-task flag is required when the context is not an Activity.
                    addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_NO_HISTORY or
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                    )
                }
            )
        } catch (e: ActivityNotFoundException) {
            // No store app handles market:// links, open the web listing instead
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("$PLAY_STORE_URL_PREFIX$packageName")).apply {
                    // Only the new-task flag is set here, so a non-Activity context can still
                    // start the web listing.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            )
        }
    }
}
