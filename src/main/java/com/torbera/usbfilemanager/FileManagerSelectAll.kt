/*
 * Turns on selection mode on the file manager screen and selects every shown item by index.
 */
package com.torbera.usbfilemanager

fun FileManagerFragment.selectAll() {
    viewModel.adapter?.setSelectionMode(true)
    // Clearing first leaves exactly indices 0 to itemCount-1, e.g. 3 items gives 0, 1, 2.
    viewModel.adapter?.selectedItems?.clear()
    // With no adapter the bound is -1, so the range is empty.
    for (i in 0..(viewModel.adapter?.itemCount ?: 0) - 1) {
        viewModel.adapter?.selectedItems?.add(i)
    }
}
