/*
 * Turns on the adapter's selection mode and selects every item by index, replacing any earlier
 * selection.
 */
package com.torbera.usbfilemanager

internal suspend fun FsViewerFragment.selectAll() {
    viewModel.adapter?.setSelectionMode(true)
    viewModel.adapter?.selectedItems?.clear()
    // Adds indices 0 to itemCount-1. With no adapter the range is empty.
    for (i in 0..(viewModel.adapter?.itemCount ?: 0) - 1) {
        viewModel.adapter?.selectedItems?.add(i)
    }

}
