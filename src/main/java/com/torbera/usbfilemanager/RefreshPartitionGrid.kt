/*
 * Redraws the partition grid from its adapter's current data; an adapter that is not an
 * ArrayAdapter makes the cast throw.
 */
package com.torbera.usbfilemanager

import android.widget.ArrayAdapter

fun FileManagerFragment.refreshPartitionGrid() {
    (partitionGrid.adapter as ArrayAdapter<*>).notifyDataSetChanged()
}
