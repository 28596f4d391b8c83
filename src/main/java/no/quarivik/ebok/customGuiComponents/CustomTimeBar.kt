package no.quarivik.ebok.customGuiComponents

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ui.DefaultTimeBar

/**
 * The player's time bar (exo_progress) that also tells where its played part ends, so that the
 * position texts can follow the scrubber.
 */
class CustomTimeBar(context: Context, attrs: AttributeSet?) : DefaultTimeBar(context, attrs) {

    private var currentPosition = 0L
    private var currentDuration = C.TIME_UNSET

    /** The played part of the bar: from the bar's left end to the scrubber, in view pixels. */
    val scrubberBar: Rect
        get() {
            val left = paddingLeft
            val right = width - paddingRight
            val scrubberX = if (currentDuration > 0 && right > left) {
                left + ((right - left) * currentPosition.coerceIn(0, currentDuration) / currentDuration).toInt()
            } else {
                left
            }
            return Rect(left, paddingTop, scrubberX, height - paddingBottom)
        }

    override fun setPosition(position: Long) {
        super.setPosition(position)
        currentPosition = position
    }

    override fun setDuration(duration: Long) {
        super.setDuration(duration)
        currentDuration = duration
    }
}
