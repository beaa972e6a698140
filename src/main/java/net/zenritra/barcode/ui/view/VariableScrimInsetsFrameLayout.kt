/*
 * Paints a drawable as a scrim over the window strips that system bars cover, on the sides chosen
 * by a bit flag. The insets listener stores the current system window insets and turns drawing on
 * only when some inset is nonzero and a drawable exists. It also passes children insets with the
 * scrimmed sides zeroed. draw then paints one strip per enabled side over the children. The size
 * getters return the stored insets and read 0 until the first insets arrive.
 */
package net.zenritra.barcode.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.FrameLayout

import androidx.core.view.ViewCompat

import net.zenritra.barcode.R

class VariableScrimInsetsFrameLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * The values are bits that combine with or, and ALL is the four side bits together; the
     * scrimInsets attribute holds such a combination.
     */
    enum class ScrimInset(val value: Int) {
        NONE(0x00),
        LEFT(0x01),
        TOP(0x02),
        RIGHT(0x04),
        BOTTOM(0x08),
        ALL(0x0F)
    }

    /**
     * This stays null until the first insets are dispatched, and until then draw paints no scrim.
     */
    private var insetsRect: Rect? = null
    private val insetForeground: Drawable?
    private val tempRect = Rect()
    private val scrimInsetsFlag: Int

    private fun isLeftScrimInsetEnabled(): Boolean {
        // The infix and binds tighter than !=, so this tests one bit; with flag 0x05, LEFT and
        // RIGHT are on and TOP and BOTTOM are off.
        return scrimInsetsFlag and ScrimInset.LEFT.value != 0
    }

    private fun isTopScrimInsetEnabled(): Boolean {
        return scrimInsetsFlag and ScrimInset.TOP.value != 0
    }

    private fun isRightScrimInsetEnabled(): Boolean {
        return scrimInsetsFlag and ScrimInset.RIGHT.value != 0
    }

    private fun isBottomScrimInsetEnabled(): Boolean {
        return scrimInsetsFlag and ScrimInset.BOTTOM.value != 0
    }

    val leftScrimInsetSize: Int get() = insetsRect?.left ?: 0

    val topScrimInsetSize: Int get() = insetsRect?.top ?: 0

    val rightScrimInsetSize: Int get() = insetsRect?.right ?: 0

    val bottomScrimInsetSize: Int get() = insetsRect?.bottom ?: 0

    init {
        val attributes = context.obtainStyledAttributes(
                attrs,
                R.styleable.VariableScrimInsetsFrameLayout,
                defStyleAttr,
                R.style.Widget_BarcodeReader_VariableScrimInsetsFrameLayout
        )
        insetForeground = attributes.getDrawable(R.styleable.VariableScrimInsetsFrameLayout_insetForeground)
        // With no attribute given, all four sides get a scrim.
        scrimInsetsFlag = attributes.getInteger(R.styleable.VariableScrimInsetsFrameLayout_scrimInsets, ScrimInset.ALL.value)
        attributes.recycle()

        // Drawing starts off and is turned on only once insets show there is something to paint.
        setWillNotDraw(true)

        ViewCompat.setOnApplyWindowInsetsListener(this) { _, insets ->
            if (insetsRect == null) {
                insetsRect = Rect()
            }

            // The run block's last expression, the replaced insets, is what the listener returns.
            insetsRect?.run {
                set(
                        insets.systemWindowInsetLeft,
                        insets.systemWindowInsetTop,
                        insets.systemWindowInsetRight,
                        insets.systemWindowInsetBottom
                )
                // Drawing stays off when every inset is zero or no drawable was given.
                setWillNotDraw(isEmpty || insetForeground == null)
                ViewCompat.postInvalidateOnAnimation(this@VariableScrimInsetsFrameLayout)
                // Insets drawn as scrim are consumed; the others are passed on.
                insets.replaceSystemWindowInsets(
                        if (isLeftScrimInsetEnabled()) 0 else left,
                        if (isTopScrimInsetEnabled()) 0 else top,
                        if (isRightScrimInsetEnabled()) 0 else right,
                        if (isBottomScrimInsetEnabled()) 0 else bottom
                )
            }
        }
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)

        insetsRect?.let { insetsRect ->
            val count = canvas.save()
            // Translating by the scroll offset keeps the strips fixed to the visible edges while
            // the content scrolls.
            canvas.translate(scrollX.toFloat(), scrollY.toFloat())

            if (isLeftScrimInsetEnabled()) {
                // The side strips run only between the top and bottom insets, so they don't
                // overlap the full-width top and bottom strips.
                tempRect.set(0, insetsRect.top, insetsRect.left, height - insetsRect.bottom)
                insetForeground?.bounds = tempRect
                insetForeground?.draw(canvas)
            }
            if (isTopScrimInsetEnabled()) {
                tempRect.set(0, 0, width, insetsRect.top)
                insetForeground?.bounds = tempRect
                insetForeground?.draw(canvas)
            }
            if (isRightScrimInsetEnabled()) {
                tempRect.set(width - insetsRect.right, insetsRect.top, width, height - insetsRect.bottom)
                insetForeground?.bounds = tempRect
                insetForeground?.draw(canvas)
            }
            if (isBottomScrimInsetEnabled()) {
                // For a 1080x1920 view with a bottom inset of 126, the strip spans from 0,1794 to
                // 1080,1920.
                tempRect.set(0, height - insetsRect.bottom, width, height)
                insetForeground?.bounds = tempRect
                insetForeground?.draw(canvas)
            }

            canvas.restoreToCount(count)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // As the callback, this view is redrawn when the drawable asks to be invalidated while the
        // view is attached.
        insetForeground?.callback = this
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Clearing the callback on detach stops the drawable from referring to a view that has
        // left the window.
        insetForeground?.callback = null
    }
}
