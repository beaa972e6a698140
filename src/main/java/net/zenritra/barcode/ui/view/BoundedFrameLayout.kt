/*
 * A FrameLayout whose measured width and height are capped at pixel bounds taken from XML
 * attributes or set in code. onMeasure reduces each incoming measure spec's size to its bound and
 * keeps the parent's mode, and a bound of 0 means no cap.
 */
package net.zenritra.barcode.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import net.zenritra.barcode.R

class BoundedFrameLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    var boundedWidth: Int = 0
        set(value) {
            field = value
            // A new bound only takes effect in the next measure pass, so a layout is requested.
            requestLayout()
        }

    var boundedHeight: Int = 0
        set(value) {
            field = value
            requestLayout()
        }

    init {
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.BoundedFrameLayout)

        // A missing attribute yields 0, which leaves that dimension uncapped.
        boundedWidth = attributes.getDimensionPixelSize(R.styleable.BoundedFrameLayout_boundedWidth, 0)
        boundedHeight = attributes.getDimensionPixelSize(R.styleable.BoundedFrameLayout_boundedHeight, 0)

        attributes.recycle()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var verifiedWidthMeasureSpec = widthMeasureSpec
        val maxWidthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        // This only ever shrinks the spec. An offer of AT_MOST 1080 with boundedWidth 600 becomes
        // AT_MOST 600, while boundedWidth 1200 leaves 1080 as it is.
        if (boundedWidth > 0 && boundedWidth < maxWidthSize) {
            val widthMode = View.MeasureSpec.getMode(widthMeasureSpec)
            // Keeping the mode means an EXACTLY spec stays exact at the bound and an AT_MOST spec
            // still lets the content be smaller.
            verifiedWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(boundedWidth, widthMode)
        }

        var verifiedHeightMeasureSpec = heightMeasureSpec
        val maxHeightSize = View.MeasureSpec.getSize(heightMeasureSpec)
        // The height goes through the same check, so each dimension is capped on its own.
        if (boundedHeight > 0 && boundedHeight < maxHeightSize) {
            val heightMode = View.MeasureSpec.getMode(heightMeasureSpec)
            verifiedHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(boundedHeight, heightMode)
        }

        super.onMeasure(verifiedWidthMeasureSpec, verifiedHeightMeasureSpec)
    }
}
