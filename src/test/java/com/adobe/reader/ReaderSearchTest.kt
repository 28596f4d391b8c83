/*
 * Writes a three-chapter EPUB to the documents directory and opens it in the reader activity. It
 * searches the book and checks the result rows: their count, their page numbers in rising order
 * and each row's context text. It then taps the last row and waits until the reader's page matches
 * that row's page.
 */
package com.adobe.reader

import android.widget.TextView
import com.adobe.reader.InTheReader.waitFor
import java.io.File
import no.quarivik.ebok.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReaderSearchTest {

    /**
     * Searching the open book from its first page lists each match once (none twice where the
     * search intervals meet), in book order with its page and context; a tap goes to its page.
     */
    @Test
    fun searchListsEachMatchOnceWithPageAndContextAndATapGoesThere() {
        // The filler spreads the three matches over the book, so the check that their pages
        // strictly rise can hold.
        val filler = "<p>Lyset feide over havet hvert sjette sekund.</p>".repeat(60)
        // Chapter n begins with "Den gamle fyrlykta nummer n", and the filler lacks the word, so
        // the text holds exactly one match per chapter.
        InTheReader.writeEpub(File(File(ReaderApp.getDocumentsDirectory()).apply { mkdirs() }, "fyr.epub"), "Fyrlykta",
            listOf(1, 2, 3).map { "<p>Den gamle fyrlykta nummer $it lyste.</p>$filler" })
        val activity = Robolectric.buildActivity(ReaderMainActivity::class.java).setup().get()
        val reader = InTheReader.open(activity, "Fyrlykta")

        // The query is upper case and the text lower case. A count of 3 therefore needs
        // case-insensitive matching, and a match listed twice would make it 4.
        val results = InTheReader.search(activity, "FYRLYKTA")
        assertEquals(3, results.adapter.count)
        val rows = (0 until 3).map { results.adapter.getView(it, null, results) }
        val pages = rows.map { it.findViewById<TextView>(R.id.searchItemPageNumberTextView).text.toString().toInt() }
        assertTrue(pages.toString(), pages[0] < pages[1] && pages[1] < pages[2])
        rows.forEachIndexed { i, row ->
            assertTrue(row.findViewById<TextView>(R.id.searchItemContentView).text.contains("fyrlykta nummer ${i + 1}"))
        }

        // Position 2 and id 2 run the list's click listener as a tap on the third row would.
        results.performItemClick(rows[2], 2, 2)
        // currentPagePosition is zero-based and the row shows the one-based page, hence the +1.
        // takeIf gives null until the pages agree.
        waitFor { (reader.readerNavigation.currentPagePosition().toInt() + 1 == pages[2]).takeIf { it } }
    }
}
