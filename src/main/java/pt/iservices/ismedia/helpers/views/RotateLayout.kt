package pt.iservices.ismedia.helpers.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/**
 * Shows its single child turned clockwise by [angle] (0, 90, 180 or 270 degrees). For 90 and 270
 * the child is measured with width and height swapped, so a landscape screen shows a portrait
 * layout filling it, turned on its side.
 */
class RotateLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : ViewGroup(context, attrs) {

    var angle: Int = 0
        set(value) {
            // Any angle is brought to the nearest quarter turn in 0..270, e.g. -90 gives 270.
            val normalized = ((Math.round(value / 90f) * 90) % 360 + 360) % 360
            if (field != normalized) {
                field = normalized
                requestLayout()
                invalidate()
            }
        }

    private val isSideways: Boolean
        get() = angle == 90 || angle == 270

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val child: View? = if (childCount > 0) getChildAt(0) else null
        if (child == null || child.visibility == View.GONE) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }

        val lp = child.layoutParams
        if (isSideways) {
            child.measure(
                getChildMeasureSpec(heightMeasureSpec, 0, lp.width),
                getChildMeasureSpec(widthMeasureSpec, 0, lp.height)
            )
        } else {
            child.measure(
                getChildMeasureSpec(widthMeasureSpec, 0, lp.width),
                getChildMeasureSpec(heightMeasureSpec, 0, lp.height)
            )
        }

        val turnedWidth = if (isSideways) child.measuredHeight else child.measuredWidth
        val turnedHeight = if (isSideways) child.measuredWidth else child.measuredHeight
        setMeasuredDimension(
            resolveSize(turnedWidth, widthMeasureSpec),
            resolveSize(turnedHeight, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val child: View = (if (childCount > 0) getChildAt(0) else null) ?: return
        if (child.visibility == View.GONE) return

        // The child is centred in this layout at its own (possibly swapped) size and turned
        // around its centre, so after the turn it covers this layout's bounds.
        val cw = child.measuredWidth
        val ch = child.measuredHeight
        val left = (width - cw) / 2
        val top = (height - ch) / 2
        child.layout(left, top, left + cw, top + ch)
        child.pivotX = cw / 2f
        child.pivotY = ch / 2f
        child.rotation = angle.toFloat()
    }

    override fun generateDefaultLayoutParams(): LayoutParams =
        LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams =
        LayoutParams(context, attrs)

    override fun generateLayoutParams(p: LayoutParams?): LayoutParams =
        LayoutParams(p)

    override fun checkLayoutParams(p: LayoutParams?): Boolean = p != null
}
