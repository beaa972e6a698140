package net.zenritra.barcode.extension

import android.view.View

/**
 * true shows the view, false removes it from the layout.
 */
fun View.setShown(shown: Boolean) {
    visibility = if (shown) View.VISIBLE else View.GONE
}
