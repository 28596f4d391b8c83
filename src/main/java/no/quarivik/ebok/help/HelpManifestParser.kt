package no.quarivik.ebok.help

import android.util.Log
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.Locale
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * A help manifest file is a simple XML doc following this pattern:
 * ```
 * <help-manifest mode="wizard">
 *   <nav-area pos="bottom" exit-dest="local://index">
 *     <button align="left" action="prev" id="back" text="Back" />
 *     <button align="right" action="next" id="next" text="Next" />
 *   </nav-area>
 *   <item seq="0" res="local://page1" text="First page" />
 *   <item seq="1" res="local://page2" text="jada jada jada" />
 *   ...
 * </help-manifest>
 * ```
 *
 * Sections can also be defined like this:
 *
 * ```
 * <section seq="0" res="local://resource_0" text="section text">
 *   <item seq="0" res="page0" />
 *   <item seq="1" res="page1" />
 *   <item seq="2" res="page2" />
 *   <item seq="3" res="page3" />
 * </section>
 * ```
 *
 */
object HelpManifestParser {
    private const val TAG = "ARK.[ManifestParser]"

    /**
     * Parse from a stream
     * @param inputStream a stream containing a resource-based xml help manifest doc
     */
    @Throws(IOException::class, XmlPullParserException::class)
    fun parseManifestFile(inputStream: InputStream): HelpManifest {

        // Stays NONE if no help-manifest tag is found.
        var mode = HelpManifest.Mode.NONE
        var navArea: NavArea? = null
        // Non-null only between a successfully built section's start and end tags.
        var section: HelpItem? = null
        val items = ArrayList<HelpItem>()

        val parser = XmlPullParserFactory.newInstance().newPullParser()
        // Closing the reader here also closes the caller's input stream.
        InputStreamReader(inputStream).use { isr -> // Auto-closes isr
            parser.setInput(isr)
            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Null for events that are not tags. It is only read in the START_TAG and END_TAG
                // branches.
                val name = parser.name
                when (eventType) {
                    XmlPullParser.START_TAG -> when (name) {
                        "help-manifest" -> {
                            // There is no try here, so a missing or unknown mode attribute throws
                            // out of the whole parse. Upper-casing with a fixed locale keeps
                            // letters like "i" mapping to the ASCII enum names.
                            mode = HelpManifest.Mode.valueOf(parser.getAttributeValue(
                                    XmlPullParser.NO_NAMESPACE, "mode").toUpperCase(Locale.ENGLISH))
                        }
                        "nav-area" -> {
                            navArea = NavArea(
                                    parser.getAttributeValue(XmlPullParser.NO_NAMESPACE, "pos"),
                                    parser.getAttributeValue(XmlPullParser.NO_NAMESPACE, "exit-dest"))
                        }
                        "button" -> {
                            // A button that appears before any nav-area tag is ignored.
                            if (navArea != null) {
                                // A missing or non-numeric seq, or an unknown align or action,
                                // only skips this button. The rest of the manifest still parses.
                                try {
                                    val button = NavButton(
                                            Integer.parseInt(parser.getAttributeValue(XmlPullParser.NO_NAMESPACE, "seq")),
                                            NavButton.Alignment.valueOf(
                                                    parser.getAttributeValue(XmlPullParser.NO_NAMESPACE, "align").toUpperCase(Locale.ROOT)),
                                            NavButton.Action.valueOf(
                                                    parser.getAttributeValue(XmlPullParser.NO_NAMESPACE, "action").toUpperCase(Locale.ROOT)),
                                            parser.getAttributeValue(XmlPullParser.NO_NAMESPACE, "id"),
                                            parser.getAttributeValue(XmlPullParser.NO_NAMESPACE, "text"))
                                    navArea.addButton(button)
                                } catch (e: Exception) {
                                    Log.w(TAG, "Couldn't create navigation button.", e)
                                }
                            }
                        }
                        "item" -> {
                            // A missing text becomes empty. A bad seq or a rejected attribute
                            // skips only this item.
                            try {
                                val item = HelpItem(
                                        Integer.parseInt(parser.getAttributeValue(XmlPullParser.NO_NAMESPACE, "seq")),
                                        parser.getAttributeValue(XmlPullParser.NO_NAMESPACE, "res"),
                                        parser.getAttributeValue(XmlPullParser.NO_NAMESPACE, "text") ?: "")
                                // While a section is open, its items go to its sub-items instead
                                // of the top-level list.
                                if (section == null) {
                                    // lay Help item at section level :
                                    items.add(item)
                                } else section.subItems.add(item)
                            } catch (e: Exception) {
                                Log.w(TAG, "Couldn't create HelpItem.", e)
                            }
                        }
                        "section" -> {
                            try {
                                // If this throws, section stays null. The items that follow then
                                // land at the top level instead.
                                section = HelpItem(
                                    Integer.parseInt(parser.getAttributeValue(XmlPullParser.NO_NAMESPACE, "seq")),
                                        parser.getAttributeValue(XmlPullParser.NO_NAMESPACE, "res"),
                                        parser.getAttributeValue(XmlPullParser.NO_NAMESPACE, "text") ?: "")
                                // Place Section at top level only :
                                items.add(section)
                            } catch (e: Exception) {
                                Log.w(TAG, "Couldn't create help manifest section.", e)
                            }
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        if ("section".equals(name, ignoreCase = true)) {
                            // Closing the section makes later items go to the top level again.
                            section = null
                        }
                    }
                }
                eventType = parser.next()
            }
        }

        // setItems sorts the top-level entries by seq, whatever order they had in the XML.
        val manifest = HelpManifest(mode, navArea)
        manifest.setItems(items)

        return manifest
    } // parseManifestFile

    /**
     * Parse from memory
     * @param itemList list of all help items in memory
     */
    fun itemListToManifest(itemList: List<HelpItem>) : HelpManifest {
        val mode = if (itemList.size > 1) HelpManifest.Mode.LIST else HelpManifest.Mode.SINGLE
        val manifest = HelpManifest(mode, null)
        manifest.setItems(itemList)
        return manifest
    }


    /**
     * Wraps a single URL as a one-page manifest with no navigation area.
     */
    fun createOnePageManifestForURL(url: String) : HelpManifest {
        val manifest = HelpManifest(HelpManifest.Mode.SINGLE, null)
        val helpItem = HelpItem(0, url)
        manifest.setItems(listOf(helpItem))
        return manifest
    }

} // class HelpManifestParser
