/*
 * A FrameLayout that paints a vertical gradient strip across its top edge, on top of its children.
 * The strip is 4dp tall below Lollipop and zero-height, so invisible, on later versions.
 */
package net.zenritra.barcode.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.AttributeSet
import android.widget.FrameLayout

class ActionBarShadowLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val shadowDrawable = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0x40000000, 0x00000000))
    // The shadow is only drawn below Lollipop; otherwise its height is zero.
    private val shadowHeightPx =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                (4 * resources.displayMetrics.density).toInt()
            else
                0

    init {
        // FrameLayout skips drawing by default; clearing that flag makes draw run so the shadow is
        // painted.
        setWillNotDraw(false)
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        // Drawn after super.draw so the strip lies over the children.
        shadowDrawable.draw(canvas)
    }

    public override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The bounds follow the view's width while the height stays fixed; for example, density
        // 2.0 gives an 8px strip.
        shadowDrawable.setBounds(0, 0, w, shadowHeightPx)
    }
}
