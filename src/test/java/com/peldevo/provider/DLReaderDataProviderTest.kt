/*
 * Robolectric tests of the book database's rules as callers see them through the content resolver.
 * They cover which inserts and updates the provider rejects, what it fills in itself, how deleting
 * a book cascades, and how the book view joins each book with its params. Helpers build
 * ContentValues, write real files into the documents directory so the provider's file check
 * passes, insert books and read back one row as strings. The last test rewrites the database file
 * to an older schema and reopens it through a new provider.
 */
package com.peldevo.provider

import android.content.ContentUris
import android.content.ContentValues
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import com.adobe.reader.ReaderApp
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The library's database rules, through the provider as its callers reach it. */
@RunWith(RobolectricTestRunner::class)
class DLReaderDataProviderTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * These are getters, so each use reads the resolver and the content URIs afresh.
     */
    private val resolver get() = app.contentResolver
    private val books get() = DLReaderDataCommon.Books.getContentURI(app)
    private val bookmarks get() = DLReaderDataCommon.Bookmarks.getContentURI(app)
    private val params get() = DLReaderDataCommon.BookParams.getContentURI(app)
    private val bookView get() = DLReaderDataCommon.BookView.getContentURI(app)

    /**
     * Ints are put as Ints and every other value as its string, so a Long row id such as 5 is
     * stored as "5".
     */
    private fun values(vararg pairs: Pair<String, Any>) = ContentValues().apply {
        pairs.forEach { (k, v) -> if (v is Int) put(k, v) else put(k, v.toString()) }
    }

    /**
     * Writes a one-character file and returns its bare name, which is what file_name holds.
     */
    private fun bookFile(name: String): String {
        File(ReaderApp.getDocumentsDirectory()).mkdirs()
        File(ReaderApp.getDocumentsDirectory(), name).writeText("x")
        return name
    }

    /**
     * Reads the new row id from the last segment of the returned URI; !! fails the test when
     * insert yields null.
     */
    private fun addBook(name: String) = ContentUris.parseId(resolver.insert(books,
            values("cloud_status" to DLReaderDataCommon.CloudStatus.DEVICE, "file_name" to bookFile(name)))!!)

    /**
     * Returns the first row's requested columns as strings in request order, or an empty list when
     * no row matches.
     */
    private fun row(uri: Uri, vararg columns: String): List<String?> = resolver.query(uri, arrayOf(*columns), null, null, null)!!
            .use { if (it.moveToFirst()) columns.indices.map(it::getString) else emptyList() }

    private fun count(uri: Uri) = resolver.query(uri, arrayOf("_id"), null, null, null)!!.use { it.count }

    @Test
    fun aBookNeedsACloudStatusAndOnTheDeviceAnExistingFileOfAKnownType() {
        assertThrows(IllegalArgumentException::class.java) { resolver.insert(books, values("file_name" to bookFile("a.epub"))) }
        val device = "cloud_status" to DLReaderDataCommon.CloudStatus.DEVICE
        assertThrows(IllegalArgumentException::class.java) { resolver.insert(books, values(device, "file_name" to "gone.epub")) }
        assertThrows(IllegalArgumentException::class.java) { resolver.insert(books, values(device, "file_name" to bookFile("a.txt"))) }

        val epub = ContentUris.withAppendedId(books, addBook("a.epub"))
        // The provider derives these itself: the title from the file name, the MIME type from the
        // extension, has_drm set, and fulfillment status 0 for an EPUB but 1 for an ACSM file.
        assertEquals(listOf("a.epub", "application/epub+zip", "1", "0"), row(epub, "dc_title", "dc_format", "has_drm", "fulfillment_status"))
        assertEquals("1", row(ContentUris.withAppendedId(books, addBook("b.acsm")), "fulfillment_status")[0])
        // A second row for the same file is refused by the database, hence SQLException rather
        // than IllegalArgumentException.
        assertThrows(SQLException::class.java) { addBook("a.epub") }   // one row per file

        // Moving a book to another file checks that file too.
        assertThrows(IllegalArgumentException::class.java) { resolver.update(epub, values("file_name" to "gone.epub"), null, null) }
        assertEquals(1, resolver.update(epub, values("file_name" to bookFile("c.epub")), null, null))
    }

    @Test
    fun aBookmarkNeedsItsTypeAnExistingBookAStartLocationAndAPage() {
        val bookId = addBook("a.epub")
        val bookmark = arrayOf("bookmark_type" to "bookmark", "book_id" to bookId, "uid" to "u1",
                "start_location" to "epubcfi(/6/4!/4/2/1:0)", "page_number" to 3)
        // Drops one key from the base bookmark and appends the extras; without("page_number")
        // leaves four pairs.
        fun without(key: String, vararg extra: Pair<String, Any>) = values(*bookmark.filter { it.first != key }.toTypedArray(), *extra)

        assertThrows(IllegalArgumentException::class.java) { resolver.insert(bookmarks, without("bookmark_type", "bookmark_type" to "note")) }
        assertThrows(IllegalArgumentException::class.java) { resolver.insert(bookmarks, without("start_location")) }
        assertThrows(IllegalArgumentException::class.java) { resolver.insert(bookmarks, without("page_number")) }
        // A highlight is refused until it also has an end_location, as in the insert that succeeds
        // below.
        assertThrows(IllegalArgumentException::class.java) { resolver.insert(bookmarks, without("bookmark_type", "bookmark_type" to "highlight")) }
        // bookId + 1 is above the only book's id, so it names no book and the database refuses the
        // reference.
        assertThrows(SQLException::class.java) { resolver.insert(bookmarks, without("book_id", "book_id" to bookId + 1)) }

        val highlight = resolver.insert(bookmarks, without("bookmark_type", "bookmark_type" to "highlight", "end_location" to "epubcfi(/6/4!/4/2/1:9)"))!!
        assertTrue(row(highlight, "date_last_modified")[0]!!.toLong() > 0)
        assertThrows(SQLException::class.java) { resolver.update(highlight, values("book_id" to bookId + 1), null, null) }
    }

    @Test
    fun deletingABookDeletesItsBookmarksAndTheViewJoinsEachBookWithItsParams() {
        val withParams = addBook("a.epub")
        val withoutParams = addBook("b.epub")
        val paramsRow = ContentUris.parseId(resolver.insert(params, values("fk_books_id" to withParams, "ark_book_id" to "ark-a", "is_sample" to 1))!!)
        resolver.insert(bookmarks, values("bookmark_type" to "bookmark", "book_id" to withParams, "uid" to "u1",
                "start_location" to "epubcfi(/6/4!/4/2/1:0)", "page_number" to 1))

        val view = mutableMapOf<String, List<String?>>()
        resolver.query(bookView, arrayOf("file_name", "ark_book_id", "is_sample", "read_percentage", "book_params_row_id"), null, null, null)!!
                .use { while (it.moveToNext()) view[it.getString(0)] = (1..4).map(it::getString) }
        // The book without params still appears with nulls, as in a left join, and read_percentage
        // is 0 where a params row exists.
        assertEquals(mapOf("a.epub" to listOf("ark-a", "1", "0", paramsRow.toString()), "b.epub" to listOf(null, null, null, null)), view)
        // The view is read-only and exposes only its own columns.
        assertThrows(IllegalArgumentException::class.java) { resolver.query(bookView, arrayOf("cloud_status"), null, null, null) }
        assertThrows(IllegalArgumentException::class.java) { resolver.insert(bookView, values("dc_title" to "x")) }

        // Deleting the book also removes its bookmark; its params row is kept but drops out of the
        // view.
        assertEquals(1, resolver.delete(ContentUris.withAppendedId(books, withParams), null, null))
        assertEquals(0, count(bookmarks))
        assertEquals(1, count(params))   // the params row stays, out of the view
        assertEquals(listOf("b.epub"), row(bookView, "file_name"))
        assertEquals(withoutParams, row(books, "_id")[0]!!.toLong())
    }

    @Test
    fun anUpgradeFromVersionSeventeenKeepsTheLibrary() {
        addBook("a.epub")
        // The tables as version 17 left them: books without a subtitle, params without the book's details.
        SQLiteDatabase.openDatabase(app.getDatabasePath("dlreader.db").path, null, SQLiteDatabase.OPEN_READWRITE).use { db ->
            db.execSQL("DROP VIEW book_view")
            db.execSQL("ALTER TABLE books DROP COLUMN subtitle")
            listOf("product_text", "average_rating", "metadata").forEach { db.execSQL("ALTER TABLE book_params DROP COLUMN $it") }
            db.version = 17
        }
        // A new provider on the same authority reads the altered file; the book must still be
        // there, with the subtitle column present and null.
        Robolectric.buildContentProvider(DLReaderDataProvider::class.java).create(books.authority)
        assertEquals(listOf("a.epub", null), row(bookView, "file_name", "subtitle"))
    }
}
