/*
 * Holds a navigation area's position, exit destination and buttons, re-sorted by ascending
 * sequence after each addButton; the button list stays outside data-class equality.
 */
package no.quarivik.ebok.help

import java.io.Serializable

data class NavArea(val position: String, val exitDestination: String): Serializable {
    private val mButtons = ArrayList<NavButton>()

    fun getButtonCount(): Int {
        return mButtons.size
    }

    fun addButton(button: NavButton) {
        mButtons.add(button)
        mButtons.sortWith { a, b -> a.sequence - b.sequence }
    }

    /**
     * Out-of-range indexes give null rather than throwing, e.g. -1 or 2 when there are two
     * buttons.
     */
    fun getButtonAtPos(pos: Int): NavButton? {
        return if (pos in 0 until getButtonCount()) {
            mButtons[pos]
        }
        else null
    }

}
