package no.quarivik.ebok

import android.app.Application
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.SQLException
import android.net.Uri
import android.util.Base64
import android.util.Log
import com.peldevo.provider.DLReaderDataCommon
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlin.jvm.JvmStatic
import no.quarivik.ebok.util.HLog
import no.quarivik.ebok.util.LibraryDatabaseRoutines
import no.quarivik.ebok.util.VectorClock
import org.json.JSONObject

object AnnotationsUtility {
    private const val TAG = "ARK.[AnnotationsUtil]"
    /**
     * cursorRowToContentValues keys values by these column names, so every getAsString lookup
     * below must use a name listed here.
     */
    private val PROJECTION = arrayOf("_id",
        DLReaderDataCommon.Bookmarks.BOOK_ID,
        "bookmark_type",
        "content",
        "date_last_modified",
        "start_location",
        "end_location",
        "page_number",
        "color",
        "note",
        "uid")

    /**
     * Creates the JSON object needed for the first half of the deleteAnnotation incloud API method.
     * The context is needed to get the Ark Id for the book.
     */
    @JvmStatic
    fun generateDeleteAnnotationForBookmark(bookmarkUid: String, application: Application): JSONObject {
        // Stays empty when no bookmark has this uid; "bookId" is left out when no ark ID is found,
        // while uid, book_id and type are still sent.
        val json = JSONObject()
        val bookmarkUri = getBookmarkUriWithUid(bookmarkUid, application)
        if (bookmarkUri != null) {
            // Got a bookmark:
            val query = application.contentResolver.query(bookmarkUri!!,
                    PROJECTION, null, null, null)
            query?.use { query ->
                if (query.moveToFirst()) {
                    val values = ContentValues()
                    DatabaseUtils.cursorRowToContentValues(query, values)
                    // All these "fields" are strings
                    json.put("uid", values.getAsString("uid"))
                    val book_id = values.getAsString(DLReaderDataCommon.Bookmarks.BOOK_ID)
                    json.put("book_id", book_id)
                    val arkId = LibraryDatabaseRoutines.getArkIdFromBookId(application, book_id)
                    if (arkId != null) {
                        json.put("bookId", arkId)
                    }
                    json.put("type", values.getAsString("bookmark_type"))
                }
            }
        }
        return json
    }

    /**
     * Gathers information for building the JSON object needed for incloud API methods.
     */
    fun generateAnnotationJSONForBookmarkUid(bookmarkUid: String, context: Context): JSONObject {
        val bookmarkUri = getBookmarkUriWithUid(bookmarkUid, context)
        return if (bookmarkUri != null)
            generateAnnotationJSONForBookmarkUri(bookmarkUri, context)
        else
            JSONObject()
    }

    /**
     * Gathers information for building the JSON object needed for incloud API methods.
     * The annotation details are sent as a Base64 encoded JSON string.
     */
    fun generateAnnotationJSONForBookmarkUri(bookmarkUri: Uri, context: Context): JSONObject {
        val json = JSONObject()
        context.contentResolver.query(bookmarkUri,
                PROJECTION, null, null, null).use { query ->
            if (query != null && query.moveToFirst()) {
                val values = ContentValues()
                DatabaseUtils.cursorRowToContentValues(query, values)
                val arkbookId = LibraryDatabaseRoutines.getArkIdFromBookId(context,
                        values.getAsString(DLReaderDataCommon.Bookmarks.BOOK_ID))
                // Unlike the delete payload, nothing at all is filled in when the ark ID is
                // unknown, so the caller gets an empty object.
                if (arkbookId != null) {
                    // All these "fields" are strings
                    val bookmarkUid = values.getAsString("uid")
                    json.put("uid", bookmarkUid)
                    json.put("bookId", arkbookId)
                    json.put("book_id", values.getAsString(DLReaderDataCommon.Bookmarks.BOOK_ID))
                    val annotation_type = values.getAsString("bookmark_type")
                    json.put("type", annotation_type)
                    val annotationDetails = JSONObject()
                    annotationDetails.put("dateModified", values.getAsString("date_last_modified"))
                    annotationDetails.put("notes", values.getAsString("note"))
                    annotationDetails.put("pageNumber", values.getAsString("page_number"))
                    annotationDetails.put("startLocation", values.getAsString("start_location"))
                    // End location and text are only sent for highlights, matching what
                    // addAnnotationLocally stores.
                    if ("highlight" == annotation_type) {
                        annotationDetails.put("endLocation", values.getAsString("end_location"))
                        annotationDetails.put("text", values.getAsString("content"))
                    }
                    // A base64 encoded blob:
                    val blob = annotationDetails.toString().toByteArray()
                    val encoding = Base64.encodeToString(blob, Base64.NO_WRAP)
                    json.put("annotation", encoding)
                }
            }
        }
        return json
    }

    /**
     * Given a unique bookmarkID, checks to see if the bookmark data exists on the device. Returns the Uri of the
     * bookmark if it exists; otherwise returns null.
     */
    fun getBookmarkUriWithUid(bookmarkUid: String, context: Context): Uri? {
        val columns = arrayOf("_id")
        val matches = arrayOf(bookmarkUid)
        var bookmarkUri: Uri? = null
        val cursor = context.contentResolver.query(
                DLReaderDataCommon.Bookmarks.getContentURI(context), columns,
                "uid=?", matches, null)
        // If several rows share the uid, only the first is used.
        cursor?.use { cursor ->
            if (cursor.moveToFirst()) {
                // Check the rowAnnotationData Record ID
                val rowColumn = cursor.getColumnIndex("_id")
                // getColumnIndex returns -1 when the column is missing, which leaves the result
                // null.
                if (rowColumn >= 0) {
                    val _id = cursor.getInt(rowColumn)
                    bookmarkUri = ContentUris.withAppendedId(DLReaderDataCommon.Bookmarks.getContentURI(context), _id.toLong())
                }
            }
        }
        return bookmarkUri
    }

    /**
     * Adds or updates the local copy of an annotation.
     *
     * Returns the bookmark Uri together with whether the local data was changed. When the local copy
     * is not older than the incoming one, nothing is written and (null, false) is returned.
     */
    fun updateAnnotationLocally(
            bookmarkUid: String,
            arkBookId: String?,
            type: String,
            dateModifiedString: String,
            text: String?,
            note: String?,
            startLocation: String,
            endLocation: String?,
            pageNumberFloat: Float,
            deviceId: String?,
            booksRowId: String,
            context: Context): Pair<Uri?, Boolean> {
        var bookId = booksRowId
        var bookmarkUri = getBookmarkUriWithUid(bookmarkUid, context)
        // "-1" marks an unknown local book ID; the ark ID lookup is the only way to resolve it,
        // and it is still "-1" if that lookup also returns -1.
        if ("-1" == bookId) {
            /* Lets try to get the book ID if we have an ark Id (ark book Id) from the incoming data: */
            /* Book Id: We need to send the one we use locally, not the ark bookId */
            if (!arkBookId.isNullOrEmpty()) {
                // Try to get the local bookId for the bookmark:
                bookId = LibraryDatabaseRoutines.getBookIdFromArkId(context, arkBookId).toString()
            }
            // Else just leave bookid as is.
            if ("-1" == bookId) {
                // The annotation cannot be stored without the local bookId of the inbound one.
                return Pair(bookmarkUri, false)
            }
        }

        // Need conversion of the time string back to number.
        var timeNumeric: Long? = null
        // A non-numeric date leaves timeNumeric null. A new annotation is still added using the
        // current time, but an existing one cannot be compared and is left untouched.
        try {
            timeNumeric = dateModifiedString.toLong()
        } catch (nfe: NumberFormatException) {
            HLog.v(TAG, "Funny. This is not a number string: $dateModifiedString")
        }

        if (bookmarkUri == null) {
            // This is a new annotation:
            // bookmarkUri has to be overwritten here with added Uri
            // bookId is the device's book_Id referencing the ark  book Id of this annotation
            return if (addAnnotationLocally(bookmarkUid, type,
                            dateModifiedString,
                            text, note, startLocation, endLocation, pageNumberFloat,
                            deviceId, bookId, context).also { bookmarkUri = it } != null) {
                Pair(bookmarkUri, true)
            } else {
                Pair(bookmarkUri, false)
            }
        } else {
            // This is a modified annotation
            // Check time conditions.
            val localData: ContentValues? = getBookmarkDataWithBookmarkUri(bookmarkUri, context)
            var localdateNumeric: Long? = null
            if (localData != null) {
                localdateNumeric = localData.getAsLong("date_last_modified")
            }
            return if (timeNumeric == null || localdateNumeric == null) {
                // Without both times the annotations cannot be compared.
                Pair(null, false)
            } else if (localdateNumeric < timeNumeric) {
                // The incoming annotation is newer: update the local record.
                Pair(bookmarkUri,
                        LibraryDatabaseRoutines.updateBookmarkRecord(context, bookId, type,
                                text, note,
                                startLocation, endLocation, startLocation,
                                endLocation, VectorClock()))
            } else {
                // The Uri is null here even though a local record exists, so a null Uri only means
                // nothing was written.
                Pair(null, false) /* We obviously do not need any synchronization here */
            }
        }
    }

    /**
     * @param bookIdString The local book ID (as a string)
     * @param context      the app context
     * @return the Uri of the inserted bookmark, or null on failure
     */
    private fun addAnnotationLocally(
            bookmarkUid: String,
            typeString: String,
            annotationTime: String,
            contentString: String?,
            noteString: String?,
            startLoc: String,
            endLoc: String?,
            pageNumber: Float,
            deviceId: String?,
            bookIdString: String,
            context: Context): Uri? {
        // This is only logged; the insert below still goes ahead with "-1".
        if (bookIdString == "-1") {
            Log.w(TAG, "addAnnotationLocally: This was supposed to be impossible. The supplied bookIdString is -1!")
            FirebaseCrashlytics.getInstance().log("addAnnotationLocally: This was supposed to be impossible. The supplied bookIdString is -1!")
        }
        // Keep the time string if it is numeric, otherwise use the current time.
        val timeString: String = try {
            // "1700" is kept as is, while "abc" is replaced by the current time in milliseconds.
            annotationTime.toLong()
            annotationTime
        } catch (nfe: NumberFormatException) {
            java.lang.System.currentTimeMillis().toString()
        }
        val values = ContentValues()
        var bookmarkUri: Uri
        val bookmark_uri = DLReaderDataCommon.Bookmarks.getContentURI(context)
        // Use default vclock:
        values.put("vclock", VectorClock().toJSON().toString())
        values.put(DLReaderDataCommon.Bookmarks.BOOK_ID, bookIdString)
        values.put("uid", bookmarkUid)
        values.put("bookmark_type", typeString)
        values.put("date_last_modified", timeString)
        // Also set cloud_date_last_modified
        values.put("cloud_date_last_modified", timeString)
        values.put("note", noteString)
        values.put("start_location", startLoc)
        values.put("page_number", pageNumber)
        // For other types end_location and content are not set, so the columns keep their database
        // defaults.
        if ("highlight" == typeString) {
            values.put("end_location", endLoc)
            values.put("content", contentString)
        }
        if (deviceId != null) {
            try {
                values.put("device_id", deviceId)
            } catch (sqe: SQLException) {
                Log.w(TAG, "There was a problem inserting an annotation to the device DB", sqe)
                FirebaseCrashlytics.getInstance().log("There was a problem inserting an annotation to the device DB (will call recordException)")
                FirebaseCrashlytics.getInstance().recordException(sqe)
                return null
            }
        }
        // A null Uri from insert and an IllegalArgumentException both return null, but only the
        // exception is reported to Crashlytics.
        bookmarkUri = try {
            // No Uri from the insert means it failed
            context.contentResolver.insert(bookmark_uri, values) ?: return null
        } catch (iae: IllegalArgumentException) {
            Log.w(TAG, "There was a problem inserting an annotation to the device DB", iae)
            FirebaseCrashlytics.getInstance().log("There was a problem inserting an annotation to the device DB (will call recordException)")
            FirebaseCrashlytics.getInstance().recordException(iae)
            return null
        }
        return bookmarkUri
    }

    /**
     * Given a Uri referencing a local annotation on the device, returns the data representing the annotation.
     * Note: this may be misnamed; e.g, it returns ContentValues, not BookmarkData.
     *
     * @param bookmarkUri the URI for the bookmark
     * @param context     the app's context
     * @return the annotation data
     */
    private fun getBookmarkDataWithBookmarkUri(bookmarkUri: Uri?, context: Context): ContentValues? {
        // Null when the Uri is null or no row matches it.
        var values: ContentValues? = null
        if (bookmarkUri != null) {
            context.contentResolver.query(bookmarkUri, PROJECTION, null, null, null)
                    .use { query ->
                        if (query != null && query.moveToFirst()) { // Got a bookmark:
                            val rowValues = ContentValues()
                            DatabaseUtils.cursorRowToContentValues(query, rowValues)
                            values = rowValues
                        }
                    }
        }
        return values
    }
}
