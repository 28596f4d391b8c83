/*
 * Holds one audiobook bookmark: its position range, note and content, and the cloud sync and
 * device details that go with it. The companion factory fills an instance from a ContentValues
 * row, using the database column names as keys, and puts a fallback value in any column that is
 * missing.
 */
package no.quarivik.ebok.bookshelves

import android.content.ContentValues

/**
 * A bookmark for audiobooks.
 */
data class AudiobookBookmark(
    var rowId: Long = -1L,
    var bookmarkType: String = "bookmark",
    var bookId: Long = -1L,
    var startLocation: String = "",
    var endLocation: String = "",
    var colour: String? = null,
    var content: String = "",
    var dateLastModified: Long = 0L,
    var pageNumber: Float = 0f,
    var note: String = "",
    var uid: String = "",
    var cloudUuid: String? = null,
    var vClock: String? = null,
    var cloudDateLastModified: Long? = null,
    var appId: String? = null,
    var deviceId: String? = null,
    var appName: String? = null,
    var deviceName: String? = null,
    var xLocation: Float? = null,
    var yLocation: Float? = null,
    var cloudDeletionIsPending: Boolean = false,
    var bookUuid: String? = null,
    var cloudUrl: String? = null
) {
    companion object {
        /**
         * Starts from an all-default instance and overwrites every field from its column. Any key
         * that is absent, or that ContentValues cannot convert, is replaced by the value after the
         * elvis operator.
         */
        fun fromContentValues(values: ContentValues): AudiobookBookmark {
            val bookmark = AudiobookBookmark()
            bookmark.rowId = values.getAsLong("_id") ?: -1L
            bookmark.bookmarkType = values.getAsString("bookmark_type") ?: "bookmark"
            bookmark.bookId = values.getAsLong("book_id") ?: -1L
            bookmark.startLocation = values.getAsString("start_location") ?: ""
            bookmark.endLocation = values.getAsString("end_location") ?: ""
            // The column key is "color", not "colour". Nullable fields such as this one get "" or
            // 0 when their column is missing, so after this factory none of them is null.
            bookmark.colour = values.getAsString("color") ?: ""
            bookmark.content = values.getAsString("content") ?: ""
            bookmark.dateLastModified = values.getAsLong("date_last_modified") ?: 0L
            // The value is read as a Double and narrowed to Float, so 12.5 becomes 12.5f. A
            // missing value falls back to the Int 0, which converts to 0f.
            bookmark.pageNumber = (values.getAsDouble("page_number") ?: 0).toFloat()
            bookmark.note = values.getAsString("note") ?: ""
            bookmark.uid = values.getAsString("uid") ?: ""
            bookmark.cloudUuid = values.getAsString("cloud_uuid") ?: ""
            bookmark.vClock = values.getAsString("vclock") ?: ""
            bookmark.cloudDateLastModified = values.getAsLong("cloud_date_last_modified") ?: 0L
            bookmark.appId = values.getAsString("app_id") ?: ""
            bookmark.deviceId = values.getAsString("device_id") ?: ""
            bookmark.appName = values.getAsString("app_name") ?: ""
            bookmark.deviceName = values.getAsString("device_name") ?: ""
            bookmark.xLocation = (values.getAsDouble("x_location") ?: 0).toFloat()
            bookmark.yLocation = (values.getAsDouble("y_location") ?: 0).toFloat()
            // Only a value that ContentValues can read as a Boolean sets this. Otherwise the flag
            // stays false.
            bookmark.cloudDeletionIsPending = values.getAsBoolean("cloud_deletion_is_pending") ?: false
            bookmark.bookUuid = values.getAsString("book_uuid") ?: ""
            bookmark.cloudUrl = values.getAsString("cloud_url") ?: ""
            return bookmark
        }
    }
}
