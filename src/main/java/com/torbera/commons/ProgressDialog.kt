/*
 * Shows the progress of a long operation in a dialog built in code, and implements
 * ProgressListener so workers can push updates. Every setter only stores values and calls refresh,
 * which copies them into the views on the main thread. The views exist only between onCreateDialog
 * and onDestroyView, so values that arrive at other times are kept and shown when the views are
 * created. attach and awaitShown show the dialog, and dismiss and awaitDismiss remove it. A
 * dismissal that cannot run while the manager's state is saved is deferred to onStart.
 */
package com.torbera.commons

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * The progress dialog of the app: a title, a message, an overall bar, a bar for the current item,
 * the speed and, when the operation can be stopped, a cancel button that runs the given action.
 */
class ProgressDialog : DialogFragment(), ProgressListener {
    private var title: String? = null
    private var message: String? = null
    private var progress = 0f
    /**
     * While null, and unless the bar is indeterminate, refresh hides the overall bar.
     */
    private var max: Float? = null
    /**
     * While null, refresh hides the item bar.
     */
    private var percentFinished: Float? = null
    private var percentMax = 100f
    private var speed: String? = null
    private var indeterminate = false
    /**
     * Once set, update cannot remove it, because update skips a null argument.
     */
    private var cancelled: (suspend () -> Unit)? = null
    /**
     * Set when a dismissal had to wait. onStart carries it out, and attach clears it.
     */
    private var dismissPending = false
    /**
     * Lets onMain post work from background threads to the main looper.
     */
    private val main = Handler(Looper.getMainLooper())

    private var titleView: TextView? = null
    private var messageView: TextView? = null
    private var overallBar: ProgressBar? = null
    private var itemBar: ProgressBar? = null
    private var speedView: TextView? = null
    private var cancelButton: Button? = null

    companion object {
        fun newInstance(): ProgressDialog = ProgressDialog()
    }

    /** Sets the title and the message; shown at once when the dialog is on screen. */
    fun showDialog(title: String, message: String) {
        this.title = title
        this.message = message
        refresh()
    }

    /** Shows the dialog in [manager] unless it is already there. */
    fun attach(manager: FragmentManager, tag: String?) {
        onMain {
            // showNow throws once the manager's state is saved. Showing an already added dialog
            // again is also skipped.
            if (isAdded || manager.isStateSaved || manager.isDestroyed) return@onMain
            dismissPending = false
            // showNow commits synchronously, so isAdded is already true when it returns.
            showNow(manager, tag)
        }
    }

    /** Shows the dialog and returns once it is on screen. */
    suspend fun awaitShown(manager: FragmentManager, tag: String?) = withContext(Dispatchers.Main.immediate) {
        // Main.immediate runs attach inline when the caller is already on main, so the show has
        // finished before this returns.
        attach(manager, tag)
    }

    /** Removes the dialog and returns once it is gone. */
    suspend fun awaitDismiss() = withContext(Dispatchers.Main.immediate) {
        dismissNow()
    }

    /**
     * Overridden so callers on any thread can dismiss. The work is moved to the main thread.
     */
    override fun dismiss() = onMain { dismissNow() }

    private fun dismissNow() {
        // After the state is saved, dismissal is postponed to onStart. For example, dismissing
        // while the app is in the background closes the dialog when the screen returns.
        if (isAdded && !parentFragmentManager.isStateSaved) dismissAllowingStateLoss() else dismissPending = true
        // Runs the queued removal now, so awaitDismiss returns only after the fragment is gone.
        if (isAdded) parentFragmentManager.executePendingTransactions()
    }

    override fun update(
        title: String?, message: String?, progress: Float?, max: Float?, percentFinished: Float?,
        percentMax: Float?, speed: String?, indeterminate: Boolean, cancelled: (suspend () -> Unit)?
    ) {
        title?.let { this.title = it }
        message?.let { this.message = it }
        progress?.let { this.progress = it }
        max?.let { this.max = it }
        percentFinished?.let { this.percentFinished = it }
        percentMax?.let { this.percentMax = it }
        speed?.let { this.speed = it }
        // Always overwritten, unlike the other fields. Any call that does not pass true turns the
        // indeterminate mode off.
        this.indeterminate = indeterminate
        cancelled?.let { this.cancelled = it }
        refresh()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        // Converts 16 dp to pixels. For example, a density of 2.75 gives 44 px.
        val pad = (16 * resources.displayMetrics.density).roundToInt()
        val box = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        titleView = TextView(context).apply { textSize = 18f }.also { box.addView(it) }
        messageView = TextView(context).also { box.addView(it) }
        overallBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).also { box.addView(it) }
        itemBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).also { box.addView(it) }
        speedView = TextView(context).also { box.addView(it) }
        cancelButton = Button(context).apply {
            text = getString(R.string.cancel)
            // The action runs in a new main-thread coroutine, because it is a suspend function and
            // the click listener is not.
            setOnClickListener { cancelled?.let { action -> MainScope().launch { action() } } }
        }.also { box.addView(it) }
        // Back presses and outside touches no longer close the dialog; only a dismiss does.
        isCancelable = false
        // Copies values stored before the views existed into the views just built.
        refresh()
        return AlertDialog.Builder(context, R.style.MyDialogTheme).setView(box).create()
    }

    override fun onStart() {
        super.onStart()
        // Carries out a dismissal that was postponed while the manager's state was saved.
        if (dismissPending) dismissAllowingStateLoss()
    }

    override fun onDestroyView() {
        // Dropping the views turns refresh calls made after this point into no-ops through the
        // safe calls.
        titleView = null; messageView = null; overallBar = null; itemBar = null; speedView = null; cancelButton = null
        super.onDestroyView()
    }

    private fun refresh() = onMain {
        titleView?.text = title
        messageView?.text = message
        // The overall bar is scaled to 1000 steps. For example, progress 250 of max 1000 gives
        // 250, and a null or non-positive max gives 0.
        val overall = max?.takeIf { it > 0f }?.let { (progress / it * 1000).roundToInt() } ?: 0
        overallBar?.apply {
            isIndeterminate = indeterminate
            // The qualifier is needed because inside apply, max refers to the bar's own max.
            visibility = if (this@ProgressDialog.max != null || indeterminate) View.VISIBLE else View.GONE
            max = 1000
            progress = overall
        }
        // percentMax is raised to at least 1 to avoid dividing by zero. For example, 40 of 100
        // gives 400 of 1000.
        val item = ((percentFinished ?: 0f) / percentMax.coerceAtLeast(1f) * 1000).roundToInt()
        itemBar?.apply {
            visibility = if (percentFinished != null) View.VISIBLE else View.GONE
            max = 1000
            progress = item
        }
        speedView?.apply {
            text = speed
            // An empty or null speed hides the line instead of leaving a blank row.
            visibility = if (speed.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        // The cancel button appears only after some update or setter has supplied an action.
        cancelButton?.visibility = if (cancelled != null) View.VISIBLE else View.GONE
    }

    private fun onMain(block: () -> Unit) {
        // Runs inline on the main thread; from any other thread the block is posted and runs
        // later.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
    }
}
