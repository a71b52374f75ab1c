/*
 * RecyclerView adapter for a list of strings where at most one row is selected at a time. The
 * selection is held in selectedPosition. Rows are shown as "index - text" counting from 1, except
 * for a single marker-prefixed entry, which is shown as-is and cannot be selected. A click toggles
 * the selection only while the activity from USB.activityRef has a current device and
 * USB.proStatus is true. onItemClick then gets the clicked index, or NO_POSITION when the row is
 * deselected. updateItems swaps the list through DiffUtil and keeps the selection only under that
 * same device and pro condition.
 */
package com.torbera.commons

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import diff.ItemsDiffCallback

class SelectableListAdapter(
    private var items: List<String>,
    private val onItemClick: (Int) -> Unit
) : RecyclerView.Adapter<SelectableListAdapter.ItemViewHolder>() {

    private var selectedPosition = RecyclerView.NO_POSITION

    /**
     * Fades the row background from transparent to whiteBodyColor over 300 ms. It runs on every
     * bind of the selected row, so rebinding replays the fade.
     */
    private fun animateHighlight(view: View) {
        val colorTo = ContextCompat.getColor(view.context, R.color.whiteBodyColor)
        val colorFrom = Color.TRANSPARENT
        val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), colorFrom, colorTo).apply {
            duration = 300
            addUpdateListener { animator ->
                view.setBackgroundColor(animator.animatedValue as Int)
            }
        }
        colorAnimation.start()
    }

    @SuppressLint("ClickableViewAccessibility")
    inner class ItemViewHolder(
        val rootView: View
    ) : RecyclerView.ViewHolder(rootView) {

        private val textView: TextView = itemView.findViewById(R.id.tv_partition_item)

        init {
            // Asks the grandparent view not to intercept touches, so gestures on a row stay with
            // this list. Returning false lets the click listener still fire.
            rootView.setOnTouchListener { view, event ->
                try {
                    view.parent.parent.requestDisallowInterceptTouchEvent(true)
                } catch (e: Exception) {}
                false
            }

            rootView.setOnClickListener {
                handleItemClick(this, it)
            }
        }

        fun bindText(text: String, isSelected: Boolean) {
            this.textView.text = text

            if (isSelected) {
                this.textView.setTextColor(ContextCompat.getColor(rootView.context, R.color.black))
                animateHighlight(rootView)
            } else {
                this.textView.setTextColor(ContextCompat.getColor(rootView.context, R.color.textColorPrimary))
                // Clearing the background is needed because holders are recycled, and a reused row
                // could otherwise keep an earlier highlight.
                rootView.background = null
            }

            rootView.contentDescription = "$text, ${if (isSelected) "selected" else "not selected"}"
        }
    }

    override fun getItemCount() = items.size

    fun clearSelection() {
        val oldPosition = selectedPosition
        selectedPosition = RecyclerView.NO_POSITION
        notifyItemChanged(oldPosition)
    }


    fun getSelectedPosition(): Int {
        return selectedPosition
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // A single entry starting with this marker is shown as-is, without numbering
        val textToBind = if (items.size == 1 && items[0].startsWith("\r\t\r\t")) {
            items[position]
        }else {
            "${position + 1} - ${items[position]}"
        }
        val isSelected = position == selectedPosition
        holder.bindText(textToBind, isSelected)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_partition, parent, false)
        return ItemViewHolder(itemView)
    }

    fun setSelectedPosition(position: Int) {
        val oldPosition = selectedPosition
        selectedPosition = position
        // Both the old and the new row are notified, so the old one loses its highlight and the
        // new one animates in.
        notifyItemChanged(oldPosition)
        notifyItemChanged(selectedPosition)
    }

    fun updateItems(newItems: List<String>) {
        val oldSelectedPosition = selectedPosition
        // The diff is computed before items is reassigned, because it needs both the old and the
        // new list.
        val diffResult = DiffUtil.calculateDiff(ItemsDiffCallback(items, newItems))
        items = newItems
        val activity = USB.activityRef().get()

        if (activity?.currentDevice() != null && USB.proStatus().value == true) {
            // Under the device and pro condition, the selection survives unless it falls past the
            // new end. For example, a selection at 3 is cleared when the new list has 3 items.
            if (oldSelectedPosition >= items.size) {
                selectedPosition = RecyclerView.NO_POSITION
            }
        }else {
            selectedPosition = RecyclerView.NO_POSITION
        }

        diffResult.dispatchUpdatesTo(this)
    }

    private fun handleItemClick(holder: ItemViewHolder, view: View) {
        // bindingAdapterPosition can be NO_POSITION while the adapter is updating, so such clicks
        // are ignored.
        val clickedPosition = holder.bindingAdapterPosition
        if (clickedPosition == RecyclerView.NO_POSITION) return
        val activity = USB.activityRef().get()
        if (activity?.currentDevice() != null && USB.proStatus().value == true) {
            if (items.size == 1 && items[0].startsWith("\r\t\r\t")) return

            // Clicking the row that is already selected deselects it and reports NO_POSITION to
            // the callback.
            if (selectedPosition == clickedPosition) {
                clearSelection()
                onItemClick(RecyclerView.NO_POSITION)
            } else {
                val previousSelectedPosition = selectedPosition
                selectedPosition = clickedPosition
                notifyItemChanged(previousSelectedPosition)
                notifyItemChanged(selectedPosition)
                onItemClick(clickedPosition)
            }
        }
    }
}
