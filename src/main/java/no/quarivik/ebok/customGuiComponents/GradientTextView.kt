package no.quarivik.ebok.customGuiComponents

import android.content.Context
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * TextView whose text is drawn with a vertical colour gradient.
 */
class GradientTextView : androidx.appcompat.widget.AppCompatTextView {
    private val fromColour = Color.BLACK
    /**
     * Colour value 0 is fully transparent, so the gradient fades from black to transparent.
     */
    private var toColour = 0
    private var ourHeight = 100 // Reset in onMeasure()

    /**
     * Built for a height of 100 until the first measure gives the real one.
     */
    private var shader: Shader = gradientFor(ourHeight)


    constructor(context: Context) : super(context, null, android.R.attr.textViewStyle)

    constructor(context: Context, attrs: AttributeSet?) : super(
        context,
        attrs,
        android.R.attr.textViewStyle
    )

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val h = super.getMeasuredHeight()

        // Rebuilt only when the height changes. The gradient ends at 75% of the height: with h =
        // 40 it ends at y = 30, and CLAMP keeps toColour below that.
        if (h != ourHeight) {
            ourHeight = h
            shader = gradientFor(h)
        }
    }

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        super.onLayout(changed, left, top, right, bottom)
        // On a layout pass that changed the bounds, the paint takes the current shader.
        if (changed) {
            // Update shader
            paint.shader = shader
        }
    }

    fun isGradient(): Boolean {
        return (toColour != fromColour)
    }

    /**
     * Switches on/off the gradient when used.
     *
     * @param on Indicates if the gradient is wanted.
     */
    fun setGradient(on: Boolean) {
        // Off makes both ends black, so the text is drawn in solid black.
        toColour = if (on) 0 else Color.BLACK
        shader = gradientFor(ourHeight)
        paint.shader = shader
        invalidate()
    }

    /** From fromColour at the top to toColour at 75% of the given height. */
    private fun gradientFor(height: Int): Shader =
        LinearGradient(0f, 0f, 0f, height.times(.75).toFloat(), fromColour, toColour, Shader.TileMode.CLAMP)
}
