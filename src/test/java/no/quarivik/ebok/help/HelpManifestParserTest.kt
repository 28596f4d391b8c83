/*
 * Feeds help manifest XML from strings to HelpManifestParser.parseManifestFile and checks the
 * mode, navigation area and items it builds.
 */
package no.quarivik.ebok.help

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HelpManifestParserTest {

    private fun parse(xml: String) = HelpManifestParser.parseManifestFile(xml.byteInputStream())

    @Test
    fun wizardManifestGivesSortedPagesAndItsButtons() {
        val manifest = parse("""
            <help-manifest mode="wizard">
              <nav-area pos="bottom" exit-dest="local://account">
                <button seq="0" align="left" action="prev" id="back" text="Back" />
                <button seq="1" align="middle" action="bogus" id="x" text="Skipped" />
                <button seq="2" align="right" action="next" id="next" text="Next" />
              </nav-area>
              <item seq="1" res="local://page2" text="Second" />
              <item seq="0" res="local://page1" />
              <item seq="x" res="local://broken" />
            </help-manifest>""")
        assertEquals(HelpManifest.Mode.WIZARD, manifest.mode)
        assertEquals("local://account", manifest.navArea!!.exitDestination)
        // Three buttons are declared but only two count: the one with action bogus is dropped.
        assertEquals(2, manifest.navArea!!.getButtonCount())
        // Items come out in seq order, and the item whose seq is x is left out.
        assertEquals(listOf("local://page1", "local://page2"), manifest.getItems().map { it.resource })
        // The text missing from page1 reads as an empty string.
        assertEquals("", manifest.getItems()[0].text)
    }

    @Test
    fun manifestWithoutHelpTagHasModeNone() {
        val manifest = parse("<other><item seq=\"0\" res=\"a\" /></other>")
        // Without a help-manifest root, mode is NONE and no nav area is set, even though an item
        // is present.
        assertEquals(HelpManifest.Mode.NONE, manifest.mode)
        assertNull(manifest.navArea)
    }
}
