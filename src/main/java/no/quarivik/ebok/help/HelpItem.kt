package no.quarivik.ebok.help

import java.io.Serializable

/**
 * Represents a help item, either a help page (with an html resource) or a help section
 * (with other help items as sub-items).
 */
@Suppress("MemberVisibilityCanBePrivate")
data class HelpItem(val sequence: Int, val resource: String, val text: String = "") : Serializable {

    /**
     * Only the constructor values take part in equals, hashCode and toString. isSection is true
     * only while this list holds entries.
     */
    val subItems = ArrayList<HelpItem>()

    val subList: HelpManifest
        get() = HelpManifestParser.itemListToManifest(subItems)

    val isSection: Boolean
        get() = subItems.isNotEmpty()

}
