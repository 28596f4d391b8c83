package no.quarivik.ebok.customGuiComponents

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * A row of dots, one per page, centred in the view; the dot of the active page is filled dark,
 * the others light.
 */
class PageIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : View(context, attrs, defStyle) {

    var dotCount = 0
        set(value) {
            field = value
            if (activeDot >= value) activeDot = 0
            invalidate()
        }

    private var activeDot = 0

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setActiveDot(index: Int) {
        activeDot = index
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (dotCount <= 0) return
        // The dot diameter follows the view height; the gap between dots is one diameter.
        val radius = height / 4f
        val step = radius * 4
        var x = (width - step * (dotCount - 1)) / 2f
        val y = height / 2f
        for (i in 0 until dotCount) {
            paint.color = if (i == activeDot) Color.DKGRAY else Color.LTGRAY
            canvas.drawCircle(x, y, radius, paint)
            x += step
        }
    }
}
