package no.quarivik.ebok.arkvennaccess

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.util.Log
import com.adobe.reader.ReaderApp
import com.adobe.reader.ReaderMainActivity
import com.peldevo.provider.DLReaderDataCommon
import no.quarivik.ebok.bookshelves.BookRecord
import no.quarivik.ebok.util.ArkSettingsKeys
import no.quarivik.ebok.util.LibraryDatabaseRoutines
import no.quarivik.ebok.util.StorageUtil
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileReader
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * This class parses the OPDS feed (as JSON) and acts
 * accordingly (mainly downloading books).
 */
class OpdsHandler(
    private val mContext: Context,
    private val mServerAccess: ServerAccess
) {
    private val mStorage = StorageUtil()
    private val mContentResolver: ContentResolver = mContext.contentResolver

    /**
     * Deletes book params that don't have any matching book entry.
     */
    private fun cleanBookParamsTable() {
        // Removes params rows whose fk_books_id is null or negative, i.e. rows not linked to a
        // book. If the query gives no cursor, the cleanup is skipped.
        val cursor = mContentResolver.query(DLReaderDataCommon.BookParams.getContentURI(mContext), null, null, null, null) ?: return
        if (cursor.moveToFirst()) {
            do {
                val fkBooksIdField = cursor.getString(cursor.getColumnIndex("fk_books_id"))
                if (fkBooksIdField == null ||
                    fkBooksIdField.toInt() < 0) {
                    val prmIdx = cursor.getColumnIndex("_id")
                    val prmId = cursor.getInt(prmIdx)
                    val uri = ContentUris.withAppendedId(DLReaderDataCommon.BookParams.getContentURI(mContext), prmId.toLong())
                    mContentResolver.delete(uri, null, null)
                }
            } while (cursor.moveToNext())
        }
        cursor.close()
    }

    /**
     * Given a list of book entries, this will parse it and download the books.
     */
    fun processOpdsFeed(feedContent: JSONArray?) {
        parseOpdsFeed(feedContent, null)
    }

    /**
     * Given a list of book entries, this will look for bookID among them and download that book.
     * @return true if the book was found in the feed.
     */
    fun downloadEntryFromOpdsFeed(feedContent: JSONArray?, bookID: String): Boolean {
        val entry = parseOpdsFeed(feedContent, bookID)
        if (entry == null) {
            Log.w(TAG, "Seems we didn't find this book in the feed: $bookID")
            return false
        }
        // The result only means the entry was found; it is true even if the download is then
        // skipped or fails.
        addOpdsEntry(entry)
        return true
    }

    /**
     * This will parse a feed in JSON, essentially consisting of a list of entries,
     * and call addOpdsEntry on each of them.
     * @param thisBookID If null, we'll parse all books.
     * Otherwise, we will look for this bookID to download that book.
     * @return The book entry if we chose to download only one book (thisBookID) and found it.
     * In all other cases, returns null.
     */
    private fun parseOpdsFeed(feedContent: JSONArray?, thisBookID: String?): JSONObject? {
        // This runs on every call, even when the feed is null or empty or storage is not writable.
        cleanBookParamsTable()
        if (feedContent == null ||
            feedContent.length() <= 0 || !mStorage.isWritable) {
            return null
        }
        for (i in 0 until feedContent.length()) {
            try {
                // the entry holds the book URL, book ID, and format
                val entry = feedContent.getJSONObject(i)
                // With no target ID, every entry is added. With a target ID, the first entry whose
                // "id" matches is returned without being added, and the caller adds it. A
                // malformed entry is logged and the loop continues.
                if (thisBookID == null) {
                    addOpdsEntry(entry)
                } else if (thisBookID == entry.optString("id")) {
                    return entry
                }
            } catch (e: JSONException) {
                Log.w(TAG, "Exception while parsing OPDS!", e)
            }
        }
        return null
    }

    /**
     * Given an OPDS entry, this will add the book to our own library.
     * If the book is not already on the device, it will be downloaded there.
     */
    private fun addOpdsEntry(entry: JSONObject) {
        val rec: BookRecord
        try {
            rec = BookRecord.fromJson(entry)
        } catch (e: JSONException) {
            Log.w(TAG, "Got a JSON exception. Skipping this book record!", e)
            return
        }
        // A non-blank fulfillment URL takes precedence over the download URL. The content type
        // comes from the same pair, so the extension matches the file actually fetched.
        val bookURL = if (rec.fulfillmentUrl.isBlank()) {
            rec.downloadUrl
        } else {
            rec.fulfillmentUrl
        }
        val contentType = if (rec.fulfillmentUrl.isBlank()) {
            rec.downloadContentType
        } else {
            rec.fulfillmentContentType
        }

        // Both http and https pass; any other scheme is logged and the entry is skipped.
        if (bookURL.startsWith("http")) {
            // we have generalized fields to read, now let's decide what to do with this book
            var downloadDestFilename = rec.enklID
            var newAndWantedFile = false
            if (contentType == ArkSettingsKeys.RMMimeTypes.EPUB.toString()) {
                newAndWantedFile = true
                downloadDestFilename += ".epub"
            } else if (contentType == ArkSettingsKeys.RMMimeTypes.PDF.toString()) {
                newAndWantedFile = true
                downloadDestFilename += ".pdf"
            } else if (contentType == ArkSettingsKeys.RMMimeTypes.M3U.toString()) {
                newAndWantedFile = true
                downloadDestFilename += ".m3u"
            } else if (contentType == ArkSettingsKeys.RMMimeTypes.MP3.toString()) {
                newAndWantedFile = true
                downloadDestFilename += ".mp3"
            } else if (contentType == ArkSettingsKeys.RMMimeTypes.AAC.toString()) {
                newAndWantedFile = true
                downloadDestFilename += ".aac"
            } else if (contentType == ArkSettingsKeys.RMMimeTypes.MP4.toString()) {
                newAndWantedFile = true
                downloadDestFilename += ".mp4"
            } else if (contentType == ArkSettingsKeys.RMMimeTypes.M4A.toString()) {
                newAndWantedFile = true
                downloadDestFilename += ".m4a"
            } else if (contentType == ArkSettingsKeys.RMMimeTypes.ACSM.toString() ||
                contentType == ArkSettingsKeys.RMMimeTypes.ACSMNOXML.toString()) {
                newAndWantedFile = true
                downloadDestFilename += ".acsm"
            } else if (contentType == ArkSettingsKeys.RMMimeTypes.NACSM.toString()) {
                newAndWantedFile = true
                downloadDestFilename += ".nacsm"
            } else {
                Log.w(TAG, "OPDS feed sent an invalid file type: $bookURL for book $downloadDestFilename")
            }

            // download file unless it already exists
            if (newAndWantedFile) {
                // Write the product_text to the database, no matter what we do with the file.
                val bookParamsUri = LibraryDatabaseRoutines.getBookParamsUriFromArkId(mContext, rec.enklID)
                // product_text is refreshed on an existing params row before any download
                // decision. It is updated even when the file is already present or the download
                // fails.
                if (bookParamsUri != null) {
                    val cv = ContentValues()
                    cv.put("product_text", rec.productText)
                    LibraryDatabaseRoutines.updateDatabaseRecord(bookParamsUri, cv, null, null, mContentResolver)
                }

                val fullPath = mStorage.getBookStorageFolder().toString() +
                        "/" + downloadDestFilename

                // Download the file if we don't have it, or if we have a sample and want the full book.
                // If the book is there and is not a sample, we don't need to download anything.
                val eligibility = isEligibleForDownload(rec.enklID)
                // Download when the book is missing or expired (2), or when a sample is on the
                // device and the feed entry is the full book (1 and not a sample). A sample entry
                // never replaces an existing sample, and 0 never downloads.
                if (eligibility == 2 ||  // the book we are about to download isn't there or has expired
                    !rec.isSample && eligibility == 1
                ) { // we have a sample but have now bought the book

                    // If we have a sample and are now downloading the full book,
                    // first delete the existing file.
                    if (eligibility == 1) {
                        // The old sample is removed before the full book is fetched; a failed
                        // delete does not stop the download.
                        deleteExistingFile(rec.enklID)
                    }
                    var authStr: String? = null
                    // The auth header is built only for https URLs on the service's own host;
                    // all other URLs are fetched with a null header.
                    if (isServiceUrl(bookURL)) {
                        // Header creation is serialized on the shared ServerAccess. A null header
                        // abandons this entry entirely: nothing is downloaded and nothing is
                        // logged.
                        synchronized(mServerAccess) {
                            authStr = mServerAccess.createAuthHeader(mContext)
                            if (authStr == null) {
                                return
                            }
                        }
                    }
                    val downloader = UrlDownloader()
                    if (downloader.downloadFileFromUrl(fullPath, bookURL, authStr)) {
                        val v = ContentValues()
                        v.put("ark_book_id", rec.enklID)
                        v.put("is_ark_book", 1)
                        v.put("is_sample", if (rec.isSample) 1 else 0)
                        v.put("product_text", rec.productText)
                        var metaData = JSONArray()
                        // Only the "metadata" array of the original JSON is stored. A blank source
                        // or a missing array stores "[]".
                        if (rec.originalJson.isNotBlank()) {
                            val rawData = JSONObject(rec.originalJson)
                            metaData = rawData.optJSONArray("metadata") ?: JSONArray()
                        }
                        v.put("metadata", metaData.toString())
                        // Ratings are stored as text, with NaN stored as "0.0".
                        val rating = if (rec.averageRating.isNaN()) "0.0" else rec.averageRating.toString()
                        v.put("average_rating", rating)
                        val bookId = LibraryDatabaseRoutines.getBookIdFromArkId(mContext, rec.enklID)
                        // fk_books_id is left out when no Books row matches the ark ID.
                        if (bookId != -1L) {
                            v.put("fk_books_id", bookId)
                        }
                        // The params row looked up before the download is reused if it existed;
                        // otherwise a new row is inserted.
                        if (bookParamsUri != null) {
                            LibraryDatabaseRoutines.updateDatabaseRecord(bookParamsUri, v, null, null, mContentResolver)
                        } else {
                            mContentResolver.insert(DLReaderDataCommon.BookParams.getContentURI(mContext), v)
                        }
                        // An audiobook's licence names no author: the scan takes it from this entry.
                        ReaderMainActivity.addStoreRecordOfNewFile(downloadDestFilename, rec)
                        if (mContext is ReaderMainActivity) {
                            // rescan the document directory
                            mContext.scanDocumentDirectoryAsync()
                        }
                    }
                }
            } // end of dealing with a wanted file
        } else {
            Log.w(TAG, "Invalid bookURL, cannot add this OPDS entry: $entry")
        }
    }

    private fun isServiceUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        val host = uri.host ?: return false
        return uri.scheme.equals("https", ignoreCase = true) &&
            (host.equals("arkvenn.no", ignoreCase = true) || host.endsWith(".arkvenn.no", ignoreCase = true))
    }

    /**
     * Given a bookKey, this deletes matching files.
     * @return true on success, false on error.
     */
    private fun deleteExistingFile(bookKey: String): Boolean {
        // look up the file name in the DB, then delete the file on disk
        val whereClause = "_id=?"
        val bookId = LibraryDatabaseRoutines.getBookIdFromArkId(mContext, bookKey).toString()
        val selectionArgs = arrayOf(bookId)
        val projection = arrayOf("file_name")
        var bookName: String? = null
        val cursor = mContentResolver.query(DLReaderDataCommon.Books.getContentURI(mContext), projection,
            whereClause, selectionArgs, null)
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                bookName = cursor.getString(cursor.getColumnIndex("file_name"))
            }
            cursor.close()
        }
        return if (bookName != null) {
            val fullPath = mStorage.getBookPathFromFilename(bookName)
            val f = File(fullPath)
            f.delete()
        } else {
            false
        }
    }

    /**
     * This looks at what we have in our data store and answers a question:
     * does this book need to be downloaded? Or is it already present?
     * This can be because the file is already sitting in the documents directory,
     * because we already have it but with no file, because it's a sample and we want the actual book...
     * @param arkId Something like 3a502d94-64f4-451f-b2ac-d098cca68b13
     * @return 0 if the book is already present and not a sample.
     * 1 if we have a sample but want the full book.
     * 2 if we don't have this book, or its file has expired.
     */
    private fun isEligibleForDownload(arkId: String): Int {
        // Step 0: delete ACSM files if expired.
        val fullName = checkForExistingFileInDifferentFormats(arkId)
        if (fullName != null) { // we already have (at least) a file with matching format
            // Only .acsm and .nacsm files can expire; any other format returns false. An expired
            // license is deleted and the method returns 2 without consulting the database.
            if (isExpired(fullName)) {
                File(fullName).delete()
            } else {
                // Step 3: we didn't delete the existing file because it's not acsm, or is acsm and not expired...
                return if (isSample(arkId)) {
                    1
                } else {
                    0
                }
            }
        } else { // we have no file, so check the DB
            if (arkIdExistsInDB(arkId)) { // if we already have this book, we don't want to download anything
                return 0
            }
        }
        return 2
    }

    /**
     * This checks if a given book is flagged as a sample.
     * @param arkId The ID of the book we are checking.
     * @return true if it's a sample.
     * Everything that's not a clean 1 will lead to a result of false.
     */
    private fun isSample(arkId: String): Boolean {
        var result = false
        val projection = arrayOf("_id", "is_sample")
        val whereClause = "ark_book_id=?"
        val selectionArgs = arrayOf(arkId)
        val cursor = mContentResolver.query(DLReaderDataCommon.BookParams.getContentURI(mContext), projection, whereClause, selectionArgs, null)
        if (cursor != null) {
            cursor.use { cursor ->
                if (cursor.moveToFirst()) {
                    // Only the first row matching the ID is consulted; no row at all also gives
                    // false.
                    result =
                        cursor.getInt(cursor.getColumnIndex("is_sample")) == 1
                }
            }
        }
        return result
    }

    /**
     * This looks at what we have on disk and answers a question: do we already have a file for this book,
     * in any of the known formats?
     * @param arkId Something like 3a502d94-64f4-451f-b2ac-d098cca68b13
     * @return The full path, including file name, of the first matching file.
     * Otherwise, it returns null.
     */
    private fun checkForExistingFileInDifferentFormats(arkId: String): String? {
        // The first existing file wins, and license formats are checked first. An expired .acsm is
        // therefore found and deleted even when a file in another format exists for the same ID.
        for (item in arrayOf("acsm", "nacsm", "epub", "pdf", "mp3", "m3u", "aac", "mp4", "m4a", "m3u8")) {
            val name = mStorage.getBookStorageFolder().toString() + "/" + arkId + "." + item
            if (File(name).exists()) {
                return name
            }
        }
        return null
    }

    /**
     * This reads a file on disk and figures out if it has expired.
     * @param fileName ACSM/NACSM file.
     * @return true if the file is an ACSM/NACSM and has expired; false otherwise.
     * If reading the file fails, return true anyway.
     */
    private fun isExpired(fileName: String): Boolean {
        var hasExpired = false
        val suffixPos = fileName.lastIndexOf(".")
        val suffix = fileName.substring(suffixPos)
        if (suffix.equals(".acsm", ignoreCase = true) || suffix.equals(".nacsm", ignoreCase = true)) {
            try {
                FileReader(fileName).use { rd ->
                    // parse the license to find its expiration date
                    val acsmContent = LibraryDatabaseRoutines.parseNACSMinput(rd)
                    val expiry = parseRFC3339Date(acsmContent.expirationString)
                    // if it's earlier than now, it's expired
                    if (expiry != null) {
                        // An empty or missing expiration string gives null and the license never
                        // expires. An unparseable date comes back as the time of parsing, a moment
                        // before this new Date(), so such a license counts as expired.
                        hasExpired = expiry.before(Date())
                    }
                }
                // we don't need to close the reader ourselves, use() does it for us
            } catch (e: Exception) {
                Log.e(TAG, "While reading $fileName, we got an exception:", e)
                // A license that cannot be read or parsed counts as expired, so the caller deletes
                // it and the entry gets downloaded again.
                return true
            }
        }
        return hasExpired
    }

    /**
     * Given an ID (as a String, e.g. 02ed38ac-c62b-4b02-be9f-3cbe9c3c1622),
     * this will tell us if we have this book in the database and on disk.
     * @param arkId The ID of interest.
     * @return true if we have a matching DB record and the book exists on disk.
     * false in all other cases.
     */
    private fun arkIdExistsInDB(arkId: String): Boolean {
        var result = false
        // first search to see if there's a DB entry
        val projection = arrayOf("fk_books_id")
        val whereClause = "ark_book_id=?"
        val selectionArgs = arrayOf(arkId)
        val cursor = mContentResolver.query(DLReaderDataCommon.BookParams.getContentURI(mContext),
            projection, whereClause, selectionArgs, null)
        if (cursor != null) {
            // This seems cleaner than having to close the cursor manually, even when using
            // a try/finally structure.
            cursor.use { cursor ->
                if (cursor.moveToFirst()) { // we got the DB entry that's to match our given ID
                    // let's make sure that there's a file sitting on disk
                    val dbID = cursor.getLong(cursor.getColumnIndex("fk_books_id"))
                    val tmpUri = DLReaderDataCommon.Books.getContentURI(mContext).buildUpon().appendPath(dbID.toString()).build()
                    val cv = LibraryDatabaseRoutines.uriToContentValues(mContentResolver, tmpUri)
                    // A record without file_name, or one whose file is gone, leaves the result
                    // false, so the book is downloaded again.
                    if (cv.containsKey("file_name")) {
                        val fn = cv.getAsString("file_name")
                        // The file is resolved against the reader's documents directory, not the
                        // book storage folder used for downloads.
                        val localFile = File(ReaderApp.getDocumentsDirectory() + "/" + fn)
                        if (localFile.exists()) { // we DO have what we want
                            result = true
                        } else {
                            // we have a DB record, but it doesn't match a local file
                            Log.w(TAG, "We have a DB record for a non-existing book file: $localFile")
                        }
                    }
                }
            }
        }

        val allParamsCursor = mContentResolver.query(DLReaderDataCommon.BookParams.getContentURI(mContext), null, null, null, null)
        if (allParamsCursor != null) {
            allParamsCursor.use { cursor ->
                // read the IDs we have
                while (cursor.moveToNext()) {
                    cursor.getLong(cursor.getColumnIndex("ark_book_id"))
                    cursor.getLong(cursor.getColumnIndex("fk_books_id"))
                }
            }
        }
        return result
    }

    //
    // Utilities
    //

    /**
     * Given a string, this parses it and returns a Date.
     * @param dateAsRFC3339 A string containing a RFC 3339 date.
     * A cell has the following format: 2016-11-07T08:07:36Z
     * @return The corresponding Date. If we were passed null or an empty string, this will also return null.
     * If we hit exceptions as we are parsing it, it will return the current date.
     */
    private fun parseRFC3339Date(dateAsRFC3339: String?): Date? {
        // let's handle bad situations without getting exceptions
        if (dateAsRFC3339 == null || dateAsRFC3339.isEmpty()) {
            return null
        }
        // This stays the current time when both patterns fail, so callers comparing it with now
        // see an expired date.
        var date = Date()
        var standardisedDateString = dateAsRFC3339
        // Different date formats in the ACSM:
        // "2000-01-01T00:00:00+00:00"
        // "2016-11-07T08:07:36Z"
        // However, Java doesn't like the colon in the timezone offset, so we get rid of it.
        var simpleDateFormatPattern = "yyyy-MM-dd'T'HH:mm:ssz"
        var simpleDateFormatPatternWithMicroseconds = "yyyy-MM-dd'T'HH:mm:ss.SSSSSSz"
        // The 'Z' pattern matches that letter literally. Any other string longer than the 19
        // characters of "yyyy-MM-ddTHH:mm:ss" is taken to end in an offset whose last colon is
        // removed. For example, "2000-01-01T00:00:00+00:00" becomes "2000-01-01T00:00:00+0000",
        // which the z pattern accepts when parsing.
        if (dateAsRFC3339.endsWith("Z")) {
            simpleDateFormatPattern = "yyyy-MM-dd'T'HH:mm:ss'Z'"
            simpleDateFormatPatternWithMicroseconds = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'"
        } else if (dateAsRFC3339.length > 19) {
            // +01:00:
            standardisedDateString = dateAsRFC3339.substring(0, dateAsRFC3339.lastIndexOf(':')) +
                    dateAsRFC3339.substring(dateAsRFC3339.lastIndexOf(':') + 1)
        }
        try {
            date = SimpleDateFormat(simpleDateFormatPattern, Locale.US).parse(standardisedDateString)
        } catch (e: ParseException) {
            // Microseconds?
            val df = SimpleDateFormat(simpleDateFormatPatternWithMicroseconds, Locale.US)
            df.isLenient = true
            try {
                date = df.parse(standardisedDateString)
            } catch (alsoFailed: ParseException) {
                // Fall back to the current time, which makes the caller treat the book as expired.
            }
        }
        return date
    }

    companion object {
        private const val TAG = "ARK.[OpdsHandler]"
    }
}
