package no.quarivik.ebok.customGuiComponents.snaptimepicker

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import no.quarivik.ebok.BookDetailsActivity
import no.quarivik.ebok.R

/**
 * Time picker for an audiobook position: hour, minute and second wheels that snap to whole
 * values, set to the book's current position (seconds). "Go to" hands the chosen time in seconds
 * to the hosting BookDetailsActivity as the location to play from. Added to a container it is
 * the details screen's "go to" tab; shown with show() it is a dialog.
 */
class SnapTimePickerFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val host = activity as? BookDetailsActivity
        val start = (host?.bookRecord?.currentPageAsDouble ?: 0.0).toLong().coerceAtLeast(0L)

        fun wheel(max: Int, value: Long) = NumberPicker(context).apply {
            minValue = 0
            maxValue = max
            this.value = value.coerceAtMost(max.toLong()).toInt()
            setFormatter { "%02d".format(it) }
        }
        val hours = wheel(99, start / 3600)
        val minutes = wheel(59, start / 60 % 60)
        val seconds = wheel(59, start % 60)

        val wheels = LinearLayout(context).apply {
            gravity = Gravity.CENTER
            addView(hours)
            addView(TextView(context).apply { text = ":" })
            addView(minutes)
            addView(TextView(context).apply { text = ":" })
            addView(seconds)
        }
        val goTo = Button(context).apply {
            setText(R.string.action_go_to)
            setOnClickListener {
                val location = hours.value * 3600L + minutes.value * 60L + seconds.value
                dialog?.dismiss()
                host?.returnLocationAndFinish(location.toString())
            }
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            addView(wheels)
            addView(goTo)
        }
    }
}
