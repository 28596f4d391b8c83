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
import androidx.fragment.app.Fragment
import no.quarivik.ebok.BookDetailsActivity
import no.quarivik.ebok.R

/**
 * The audiobook's "go to" tab: hours, minutes and seconds pickers, set to the book's current
 * position, and a button that hands the chosen time in seconds to the hosting
 * BookDetailsActivity as the location to play from.
 */
class SnapTimePickerFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val start = ((activity as? BookDetailsActivity)?.bookRecord?.currentPageAsDouble ?: 0.0).toLong().coerceAtLeast(0L)
        fun picker(max: Int, value: Long) = NumberPicker(context).apply {
            minValue = 0
            maxValue = max
            this.value = value.coerceAtMost(max.toLong()).toInt()
            setFormatter { "%02d".format(it) }
        }
        val hours = picker(99, start / 3600)
        val minutes = picker(59, start / 60 % 60)
        val seconds = picker(59, start % 60)

        val pickers = LinearLayout(context).apply {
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
                (activity as? BookDetailsActivity)?.returnLocationAndFinish(location.toString())
            }
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            addView(pickers)
            addView(goTo)
        }
    }
}
