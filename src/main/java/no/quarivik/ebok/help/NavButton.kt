/*
 * Describes one navigation button: its order within the area, its alignment and action, and its id
 * and label. Alignment and action default to NONE, but the parser fills both with valueOf on the
 * upper-cased attribute, so an unknown name throws and that button is logged and skipped.
 */
package no.quarivik.ebok.help

import java.io.Serializable

data class NavButton(val sequence: Int,
        val alignment: Alignment = Alignment.NONE,
        val action: Action = Action.NONE,
        val id: String,
        val text: String): Serializable {

    /**
     * What pressing the button does. Each toString override returns exactly the constant's name,
     * so valueOf on that string gives back the same constant.
     */
    enum class Action : Serializable {
        NONE {
            override fun toString(): String {
                return "NONE"
            }
        },
        NEXT {
            override fun toString(): String {
                return "NEXT"
            }
        },
        PREV {
            override fun toString(): String {
                return "PREV"
            }
        },
        EXIT {
            override fun toString(): String {
                return "EXIT"
            }
        }
    }

    /**
     * Horizontal placement of the button within its navigation area.
     */
    enum class Alignment : Serializable {
        NONE {
            override fun toString(): String {
                return "NONE"
            }
        },
        LEFT {
            override fun toString(): String {
                return "LEFT"
            }
        },
        RIGHT {
            override fun toString(): String {
                return "RIGHT"
            }
        }
    }

}
