/*
 * Binds barcode history entries to list rows, showing each entry's display name on a single line
 * above its formatted date.
 */
package net.zenritra.barcode.ui.adapter

import android.content.Context
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import net.zenritra.barcode.R
import net.zenritra.barcode.model.BarcodeHistory

/**
 * Layout resource 0 is passed to ArrayAdapter because getView inflates its own row layout.
 */
class BarcodeHistoryAdapter(context: Context,
                            histories: List<BarcodeHistory>)
    : ArrayAdapter<BarcodeHistory>(context, 0, histories) {

    private val inflater = LayoutInflater.from(context)
    /**
     * The date pattern is read once from resources, and DateFormat.format applies it to every row.
     */
    private val dateFormat = context.getString(R.string.barcode_history_date_format)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: inflater.inflate(R.layout.list_item_barcode_history, parent, false)
        val item = getItem(position)

        view.findViewById<TextView>(R.id.display_value)?.apply {
            // Newlines become spaces so a multi-line value stays on one row; a null item leaves
            // the text empty.
            text = item?.displayName?.replace("\n", " ")
        }

        view.findViewById<TextView>(R.id.date)?.apply {
            text = DateFormat.format(dateFormat, item?.date)
        }

        return view
    }
}
