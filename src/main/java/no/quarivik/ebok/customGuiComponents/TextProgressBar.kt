package no.quarivik.ebok.customGuiComponents

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.util.Xml
import android.widget.ProgressBar
import no.quarivik.ebok.R

/**
 * Progress bar with a text drawn in its centre.
 */
class TextProgressBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet = Xml.asAttributeSet(context.resources.getXml(R.xml.progress_circle)),
    defStyle: Int = android.R.attr.progressBarStyle,
) : ProgressBar(context, attrs, defStyle) {

    /**************************************************
     * VARIABLES
     */
    /** Holds text to display  */
    @set:Synchronized
    var text: String = ""
        set(value) {
            // Setters may run on any thread: postInvalidate schedules the redraw on the UI thread.
            // They share the object lock with onDraw, so a draw never reads a half-applied update.
            field = value
            postInvalidate()
        }

    /** Holds text color  */
    @set:Synchronized
    var textColor = Color.BLACK
        set(value) {
            field = value
            postInvalidate()
        }

    /** Holds text size  */
    @set:Synchronized
    var textSize = 15F
        set(value) {
            field = value
            postInvalidate()
        }

    /** Text paint object for painting the text  */
    private val textPaint: Paint = Paint()

    /** Bounds for measuring the text  */
    private val bounds: Rect = Rect()

    init {
        setAttrs(attrs)
    }

    /**************************************************
     * METHODS
     */
    /**
     * Draws the text on the control
     *
     * @param canvas The canvas to be drawn on
     */
    @Synchronized
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Reset text paint object
        textPaint.reset()
        // The paint is reset each draw, so values set since the last draw take effect.
        textPaint.isAntiAlias = true
        textPaint.color = textColor
        textPaint.textSize = textSize
        // Measure the text
        textPaint.getTextBounds(text, 0, text.length, bounds)
        // Calculate the middle point of the drawing place
        val x: Int = width / 2 - bounds.centerX()
        // getTextBounds is relative to the baseline origin, so this centres the drawn text. Width
        // 200 with bounds 0..60 gives x = 70; height 200 with bounds -20..0 gives a baseline at y
        // = 110.
        val y: Int = height / 2 - bounds.centerY()
        // Draw the text
        canvas.drawText(text, x.toFloat(), y.toFloat(), textPaint)
    }

    /**
     * Applies the text attributes from the attribute set
     *
     * @param attrs The attribute set to be used to set properties
     */
    private fun setAttrs(attrs: AttributeSet?) {
        if (attrs != null) {
            // Get an array of attributes defined in the layout
            val typedArray: TypedArray = context.obtainStyledAttributes(
                attrs, R.styleable.TextProgressBar, 0, 0
            )
            // Set the values for the text for this control
            text = typedArray.getString(R.styleable.TextProgressBar_text).orEmpty()
            // A missing attribute keeps the current value, and missing text becomes "".
            textColor = typedArray.getColor(R.styleable.TextProgressBar_textColor, textColor)
            textSize = typedArray.getDimension(R.styleable.TextProgressBar_textSize, textSize)
            // Recycle the array for reuse
            typedArray.recycle()
        }
    }
}
