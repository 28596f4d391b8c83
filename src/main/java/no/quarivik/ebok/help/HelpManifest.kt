/*
 * Holds a help manifest's display mode, optional navigation area and item list. The list sits in
 * the class body, so the data class's equals, hashCode, toString and copy ignore it.
 */
package no.quarivik.ebok.help

import java.io.Serializable

data class HelpManifest(val mode: Mode, val navArea: NavArea? = null) : Serializable {

    enum class Mode : Serializable {
        NONE {
            override fun toString(): String {
                return "NONE"
            }
        },
        SINGLE {
            override fun toString(): String {
                return "SINGLE"
            }
        },
        WIZARD {
            override fun toString(): String {
                return "WIZARD"
            }
        },
        LIST {
            override fun toString(): String {
                return "LIST"
            }
        }
    }

    private val itemList = ArrayList<HelpItem>()


    /**
     * Replaces every item and sorts them by ascending sequence. The sort is stable, so items with
     * equal sequence numbers keep their input order.
     */
    fun setItems(list: List<HelpItem>) {
        itemList.clear()
        itemList.addAll(list)
        // Always sort by sequence number
        itemList.sortWith { item, item1 -> item.sequence - item1.sequence }
    }

    /**
     * Returns the live list, so edits made through it skip that sort.
     */
    fun getItems(): MutableList<HelpItem> {
        return itemList
    }


}
