/*
 * Uses the platform two-line row and fills both text views itself, after ArrayAdapter has bound
 * the whole string to text1.
 */
package com.torbera.commons

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/** The rows of the device selection dialog: each name's first line above the rest. */
class DeviceListAdapter(context: Context, names: Array<String>) :
    ArrayAdapter<String>(context, android.R.layout.simple_list_item_2, android.R.id.text1, names) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        // limit = 2 keeps any further newlines in the second line, so a three-line name shows its
        // first line above the other two; a null item shows two empty lines.
        val lines = getItem(position).orEmpty().split('\n', limit = 2)
        view.findViewById<TextView>(android.R.id.text1).text = lines[0]
        view.findViewById<TextView>(android.R.id.text2).text = lines.getOrElse(1) { "" }
        return view
    }
}
