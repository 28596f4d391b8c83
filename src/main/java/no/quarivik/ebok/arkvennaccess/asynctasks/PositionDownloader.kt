/*
 * Applies a book position from the server to the local reader database through the content
 * resolver. It finds the book-params row whose ark_book_id matches the position's arkId. It
 * updates that row's read percentage when needed. It then writes the server's mark as the last
 * read location of the linked book row.
 */
package no.quarivik.ebok.arkvennaccess.asynctasks

import android.content.ContentUris
import android.content.ContentValues
import com.peldevo.provider.DLReaderDataCommon
import no.quarivik.ebok.ArkLeserApplication
import no.quarivik.ebok.arkvennaccess.BookPosition
import no.quarivik.ebok.util.HLog

/**
 * Class PositionDownloader applies a book position from the server to the device DB
 */
class PositionDownloader {
    /**
     * Updates the read percentage and the last read location in the device DB.
     *
     * @param serverPosition The position from the server
     */
    fun updateDeviceDB(serverPosition: BookPosition, application: ArkLeserApplication) {
        val projections = arrayOf("_id", "fk_books_id", "read_percentage")
        val selectionArgs = arrayOf(serverPosition.arkId)

        HLog.d(TAG, "updateDeviceDB: $serverPosition")

        val cr = application.contentResolver
        // Only the first matching row is used. If no row matches, or the cursor is null, nothing
        // is written.
        val cursor = cr.query(
                DLReaderDataCommon.BookParams.getContentURI(application),
                projections, "ark_book_id = ?", selectionArgs, null)

        if (null != cursor) {
            if (cursor.moveToFirst()) {
                val revisionPdfId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"))
                val bookId = cursor.getInt(cursor.getColumnIndexOrThrow("fk_books_id"))
                val currentReadProgress = cursor.getInt(cursor.getColumnIndexOrThrow("read_percentage"))
                val progress = serverPosition.progress

                // Update progress value.
                if (-1 != progress && currentReadProgress != progress) {
                    // Reached only when the server progress is not -1 and differs from the stored
                    // value. For example, stored 40 and server 55 writes 55, while 55 and 55
                    // writes nothing.
                    val bpUri = ContentUris.withAppendedId(DLReaderDataCommon.BookParams.getContentURI(application), revisionPdfId.toLong())
                    val values = ContentValues().apply {
                        put("read_percentage", progress)
                    }
                    application.contentResolver.update(bpUri, values, null, null)
                }

                // Update last read mark
                val bookUri = ContentUris.withAppendedId(DLReaderDataCommon.Books.getContentURI(application), bookId.toLong())
                // The mark goes to the books row named by fk_books_id and is written every time,
                // even when the progress update was skipped.
                val values = ContentValues().apply {
                    put("location_last_read", serverPosition.mark)
                }
                application.contentResolver.update(bookUri, values, null, null)
            }
            cursor.close()
        }
    }

    companion object {
        const val TAG = "ARK.[SnglPosDownloader]"
    }
}
