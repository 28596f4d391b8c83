/*
 * Holds one book's catalogue, download and reading-state properties in a Parcelable record built
 * from one of three sources: a JSON catalogue entry (fromJson), a row of a book view cursor
 * (fromBookView), or ContentValues (fromContentValues). A record built from the provider can later
 * be enriched with mergeInImpersonalData, which overlays pricing, download and metadata fields
 * from JSON. Identity is the dash-free ISBN: equals and hashCode ignore every other field, while
 * stricterEquals also compares file and reading state. The remaining methods classify the book as
 * audio or written, check its price, and resolve its provider row URIs and storage file.
 */
package no.quarivik.ebok.bookshelves

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Parcelable
import android.provider.BaseColumns
import com.peldevo.provider.DLReaderDataCommon
import java.io.File
import kotlinx.parcelize.Parcelize
import no.quarivik.ebok.util.HLog
import no.quarivik.ebok.util.LibraryDatabaseRoutines
import no.quarivik.ebok.util.StorageUtil
import org.json.JSONObject

/**
 * A summary of a book's properties, made specifically to deal with properties from json, storage or the library
 * content provider.
 */
@Suppress("PropertyName")
@Parcelize
data class BookRecord
/**
 * Primary constructor. Please use [fromJson] or [fromBookView] static factory methods instead
 */
(
        var title: String = "",
        var subtitle: String = "",
        var isbn: String = "",
        var listPrice: Int = 0,
        var bindingID: String = "",
        var priceTierProductID: String = "no.quarivik.pricetier0",
        var priceTierPrice: Int = 0,
        var literatureType: MutableSet<String> = HashSet(),
        var languageID: MutableSet<String> = HashSet(),
        var genres: MutableSet<String> = HashSet(),
        var mainCatalogAreas: MutableSet<String> = HashSet(),
        var enklID: String = "",
        var downloadContentType: String = "",
        var downloadUrl: String = "",
        var fulfillmentUrl: String = "",
        var fulfillmentContentType: String = "",
        var thumbnailUrl: String = "",
        var authorString: String = "",
        var productText: String = "",
        var isRecommendation: Boolean = false,
        var origin: String = "",
        var publisher: String = "",
        var issued: String = "",
        var isSample: Boolean = false,
        var active: Boolean = false,
        var hasExcerpt: Boolean = false,
        var averageRating: Float = 0f,
        var fulfilmentStatus: Int = 0,
        var fulfilmentError: String = "",
        var readPercentage: Int = 0,
        @Deprecated("Avoid currentPage, it's a long and could have been a double", ReplaceWith("currentPageAsDouble")) var currentPage: Long = 0L,
        var currentPageAsDouble: Double = 0.0,
        var pageCount: Int = 0,
        var downloadingState: Int = 0,
        var isArkBook: Boolean = false,
        var fileName: String = "",
        var format: String = "",
        var dbRowID: Long = -1,
        var bookParamsRowID: Long = -1,
        var dateLastRead: Long = -1,
        var locationLastRead: String = "",
        var knownToExistInBooksTable: Boolean = false,
        var originalJson: String = "{\"metadata\":[]}"
) : Parcelable {

    // Overlays JSON values onto this record without resetting anything. Each
    // optString/optInt/optDouble/optBoolean call passes the current value as its fallback, so a
    // key missing from entry leaves that field unchanged. Fields not read here, such as title,
    // isbn and reading state, are never touched.
    fun mergeInImpersonalData(entry: JSONObject) {
        thumbnailUrl = entry.optString("thumbnailUrl", thumbnailUrl)
        // The "thumbnail" key is only consulted when neither the record nor "thumbnailUrl" gave a
        // non-blank URL. For example, with an empty record and an entry holding only
        // "thumbnail":"x", the result is "x".
        if (thumbnailUrl.isBlank()) {
            thumbnailUrl = entry.optString("thumbnail", thumbnailUrl)
        }
        listPrice = entry.optInt("list_price", listPrice)
        bindingID = entry.optString("binding_id", bindingID)
        priceTierProductID = entry.optString("pricetier_product_id", priceTierProductID)
        priceTierPrice = entry.optInt("pricetier_price", priceTierPrice)

        downloadContentType = entry.optString("downloadContentType", downloadContentType)
        downloadUrl = entry.optString("downloadUrl", downloadUrl)
        fulfillmentUrl = entry.optString("fulfillmentUrl", fulfillmentUrl)
        fulfillmentContentType = entry.optString("fulfillmentContentType", fulfillmentContentType)
        averageRating = entry.optDouble("average_rating", averageRating.toDouble()).toFloat()
        productText = entry.optString("product_text", productText)
        publisher = entry.optString("publisher", publisher)
        issued = entry.optString("issued", issued)
        // A metadata array replaces the one inside originalJson. originalJson is parsed, only its
        // "metadata" key is swapped, and its other keys are kept, so the default {"metadata":[]}
        // becomes {"metadata":[...entry's array...]}.
        val alternativeMeta = entry.optJSONArray("metadata")
        if (null != alternativeMeta) {
            val meta = JSONObject(originalJson).put("metadata", alternativeMeta)
            originalJson = meta.toString()
            HLog.i("already had a shallow, but replaced with deep meta (likely from JSON, not provider). thumb: $thumbnailUrl, price: $priceTierPrice, avrg: $averageRating, $downloadContentType, $downloadUrl")
        }
        hasExcerpt = entry.optBoolean("hasExcerpt", hasExcerpt)
    }

    // Collects a JSON array into a HashSet of strings. A missing key gives an empty set, and
    // duplicate entries collapse into one.
    private fun extractArray(bookMetadata: JSONObject, elementName: String): MutableSet<String> {
        val arrayElements: MutableSet<String> = HashSet()
        val subArray = bookMetadata.optJSONArray(elementName)
        if (null != subArray) {
            var i = 0
            val len = subArray.length()
            while (i < len) {
                // toString turns non-string elements into text, so a numeric element 5 is stored
                // as "5".
                arrayElements.add(subArray.get(i).toString())
                i++
            }
        }
        return arrayElements
    }

    // Joins the "author" array with ", " between names, e.g. ["A","B"] becomes "A, B". A single
    // name gives no separator.
    private fun constructAuthorString(bookMetadata: JSONObject): String {
        var authors = ""
        val authorElement = bookMetadata.optJSONArray("author")
        if (null == authorElement) {
            // Reached when "author" is not an array; a plain string is used as it is, and a
            // missing key gives "".
            authors = bookMetadata.optString("author") // can also be a simple string..
        } else {
            var ctr = 0
            val len = authorElement.length()
            while (ctr < len) {
                val auth = authorElement.getString(ctr)
                authors += if (ctr == authorElement.length() - 1) // we are last
                    auth
                else
                    "$auth, "
                ++ctr
            }
        }
        return authors
    }

    // Both row URIs append the stored id to the provider's content URI. A record whose id was
    // never set keeps the default -1, which is then appended as the id.
    fun getBooksRowUri(context: Context): Uri = ContentUris.withAppendedId(DLReaderDataCommon.Books.getContentURI(context), dbRowID)

    fun getBookParamsRowUri(context: Context): Uri = ContentUris.withAppendedId(DLReaderDataCommon.BookParams.getContentURI(context), bookParamsRowID)

    /**
     * @return true if the book is partially or fully in the user's collection
     */
    fun isOwned(context: Context): Boolean {
        // Short-circuits: the ISBN lookup in the provider only runs when the record is not already
        // flagged as present in the books table.
        return knownToExistInBooksTable || (null != LibraryDatabaseRoutines.getBookUriFromISBN(context, isbn))
    }

    /**
     * Reverse the process of making a book file name, so we can open a file from a book data object.
     * @return a File object to the book's file
     */
    fun asFile(): File {
        // Resolves fileName against the book storage folder, so fileName must be the bare name
        // that was stored for the book.
        return File(StorageUtil().getBookStorageFolder().toString(), fileName)
    }

    fun hasBindingIdEB(): Boolean {
        return "EB" == this.bindingID
    }

    fun hasWrittenBookDownloadContentType(): Boolean {
        // Exact, case-sensitive match on the two written MIME types.
        return "application/epub+zip" == downloadContentType || "application/pdf" == downloadContentType
    }

    // Case-sensitive, unlike hasAudioFormat. It covers fewer types, with no "audio/mp4" or
    // "video/mp4".
    fun hasAudioBookDownloadContentType(): Boolean {
        return "audio/aac" == downloadContentType
                || "audio/mp3" == downloadContentType
                || "audio/m3u" == downloadContentType
                || "audio/m3u8" == downloadContentType
                || "audio/mpeg" == downloadContentType
                || "audio/mpg" == downloadContentType
    }

    // Case-insensitive match on format, so "AUDIO/MPEG" counts. "video/mp4" is also treated as
    // audio here.
    fun hasAudioFormat(): Boolean = format.equals("audio/aac", true)
            || format.equals("audio/mp3", true)
            || format.equals("audio/mp4", true)
            || format.equals("video/mp4", true)
            || format.equals("audio/m3u", true)
            || format.equals("audio/m3u8", true)
            || format.equals("audio/mpg", true)
            || format.equals("audio/mpeg", true)

    /**
     * If a book represent an audio book, or not.
     * Note that empubs with AV media still may be classified as ePub, thus not an audiobook.
     * @return True if **isn't** EPUB, false if **is** EPUB (can still be an epub with AV stuff in)
     */
    fun isAudio(): Boolean {
        // The binding check wins over both MIME checks. A book with bindingID "EB" and format
        // "audio/mpeg" still returns false.
        if (hasBindingIdEB()) //books with EB ought to be ePub and not AAudio.
            return false
        return hasAudioFormat() || hasAudioBookDownloadContentType()
    }

    // Only a strictly positive price tier counts; the default 0 means no price.
    fun hasPrice(): Boolean = priceTierPrice > 0

    fun setIsSample(sample: Boolean) {
        isSample = sample
    }

    // Hashes the ISBN only, matching equals. Records with equal ISBNs fall into the same hash set
    // or map slot whatever their other fields hold.
    override fun hashCode(): Int {
        return isbn.hashCode()
    }

    // Overrides the data-class equality, so two records with the same normalized ISBN are equal
    // even if every other field differs. Two records with empty ISBNs are also equal.
    override fun equals(other: Any?): Boolean {
        return other is BookRecord && other.isbn == isbn
    }

    /**
     * Equals the ISBN but also other properties of the book.
     * @return true if ISBN, fileName, downloadingState, dateLastRead and currentPage equals.
     */
    fun stricterEquals(other: BookRecord?): Boolean {
        // The !! is only reached after equals has returned true, which requires other to be a
        // non-null BookRecord. The page comparison uses currentPageAsDouble, not the deprecated
        // currentPage.
        return equals(other)
                && other!!.fileName == fileName
                && other.downloadingState == downloadingState
                && other.dateLastRead == dateLastRead
                && other.currentPageAsDouble == currentPageAsDouble
    }

    companion object {
        /**
         * Log tag used by the dbRowID error in fromContentValues.
         */
        private const val TAG = "ARK.[BookRecord]"
        /**
         * Key read by fromContentValues to fill knownToExistInBooksTable, so callers putting that
         * flag into ContentValues must use this name.
         */
        const val KNOWN_TO_EXIST_IN_BOOKS_TABLE = "knownToExistInBooksTable"

        /**
         * Removes every dash so ISBNs from different sources compare equal, e.g.
         * "978-82-02-12345-6" becomes "9788202123456". Other characters, such as spaces, are kept.
         */
        private fun normalizeIsbn(inputIsbn: String): String {
            val dashMarker = inputIsbn.indexOf('-')
            return if (dashMarker > -1) {
                inputIsbn.replace("-".toRegex(), "")
            } else {
                inputIsbn
            }
        }

        /**
         * Builds a fresh record from a catalogue entry. Unlike mergeInImpersonalData, absent keys
         * fall back to org.json defaults ("" for strings, 0 for ints, false for booleans), not to
         * the constructor defaults. The return inside run returns from fromJson itself.
         */
        fun fromJson(entry: JSONObject): BookRecord {
            BookRecord().run {
                title = entry.optString("title")
                subtitle = entry.optString("title_sub")
                authorString = constructAuthorString(entry)
                isbn = normalizeIsbn(entry.optString("isbn"))
                listPrice = entry.optInt("list_price")
                bindingID = entry.optString("binding_id")
                active = entry.optBoolean("active")
                priceTierProductID = entry.optString("pricetier_product_id")
                priceTierPrice = entry.optInt("pricetier_price")
                literatureType = extractArray(entry, "literature_type")
                languageID = extractArray(entry, "language_id")
                genres = extractArray(entry, "genre")
                mainCatalogAreas = extractArray(entry, "main_catalog_area")
                enklID = entry.optString("id")

                downloadContentType = entry.optString("downloadContentType")
                downloadUrl = entry.optString("downloadUrl")
                fulfillmentUrl = entry.optString("fulfillmentUrl")
                fulfillmentContentType = entry.optString("fulfillmentContentType")
                // optDouble with no fallback gives NaN when "average_rating" is absent, so the
                // rating becomes Float.NaN, not 0.
                averageRating = entry.optDouble("average_rating").toFloat()
                productText = entry.optString("product_text")
                publisher = entry.optString("publisher")
                issued = entry.optString("issued")
                isSample = entry.optBoolean("isExcerpt")
                hasExcerpt = entry.optBoolean("hasExcerpt")
                origin = entry.optString("origin", "")
                // Prefers "thumbnailUrl", then "thumbnail", then "".
                thumbnailUrl = entry.optString("thumbnailUrl", entry.optString("thumbnail", ""))
                readPercentage = entry.optInt("read_percentage")
                publisher = entry.optString("dc_publisher")
                productText = entry.optString("product_text")
                locationLastRead = entry.optString("location_last_read")
                // A missing "_id" gives 0 here, not the -1 default, and the same holds for
                // book_params_row_id.
                dbRowID = entry.optInt(BaseColumns._ID).toLong()
                bookParamsRowID = entry.optInt("book_params_row_id").toLong()
                // Keeps the whole entry as originalJson, so its "metadata" key, if present, is
                // what mergeInImpersonalData later replaces.
                originalJson = entry.toString()
                return this
            }
        }

        /**
         * Reads one row of the book view at the cursor's current position; the caller must have
         * moved the cursor onto a row. Nullable text columns fall back to "". The _id,
         * book_params_row_id and date_last_read columns use getColumnIndexOrThrow, so a projection
         * lacking them throws instead of reading a missing column.
         */
        fun fromBookView(bookViewCursor: Cursor): BookRecord {
            val bookData = BookRecord()
            bookData.title = bookViewCursor.getString(bookViewCursor.getColumnIndex("dc_title")) ?: ""
            bookData.authorString = bookViewCursor.getString(bookViewCursor.getColumnIndex("dc_creator")) ?: ""
            bookData.thumbnailUrl = bookViewCursor.getString(bookViewCursor.getColumnIndex("thumbnail_url")) ?: ""
            bookData.readPercentage = bookViewCursor.getInt(bookViewCursor.getColumnIndex("read_percentage"))
            bookData.fulfilmentStatus = bookViewCursor.getInt(bookViewCursor.getColumnIndex("fulfillment_status"))
            bookData.currentPage = bookViewCursor.getLong(bookViewCursor.getColumnIndex("current_page"))
            bookData.currentPageAsDouble = bookViewCursor.getDouble(bookViewCursor.getColumnIndex("page_number_last_read"))
            bookData.downloadingState = bookViewCursor.getInt(bookViewCursor.getColumnIndex("is_downloading"))
            bookData.fulfilmentError = bookViewCursor.getString(bookViewCursor.getColumnIndex("fulfillment_error")) ?: ""
            val ark = bookViewCursor.getInt(bookViewCursor.getColumnIndex("is_ark_book"))
            // Only the exact value 1 marks the record as an ark book; 0 and any other value give
            // false.
            bookData.isArkBook = ark == 1
            bookData.pageCount = bookViewCursor.getInt(bookViewCursor.getColumnIndex("page_count"))
            bookData.fileName = bookViewCursor.getString(bookViewCursor.getColumnIndex("file_name")) ?: ""
            bookData.format = bookViewCursor.getString(bookViewCursor.getColumnIndex("dc_format")) ?: ""

            // a null book params column would read as 0 through getInt, so map it to -1 explicitly
            bookData.dbRowID = bookViewCursor.getInt(bookViewCursor.getColumnIndexOrThrow(BaseColumns._ID)).toLong()
            val bookParamsColumn = bookViewCursor.getColumnIndexOrThrow("book_params_row_id")
            bookData.bookParamsRowID = if (bookViewCursor.isNull(bookParamsColumn)) {
                -1L
            } else {
                bookViewCursor.getInt(bookParamsColumn).toLong()
            }
            bookData.isSample = bookViewCursor.getInt(bookViewCursor.getColumnIndex("is_sample")) == 1
            bookData.dateLastRead = bookViewCursor.getLong(bookViewCursor.getColumnIndexOrThrow("date_last_read"))
            bookData.enklID = bookViewCursor.getString(bookViewCursor.getColumnIndex("ark_book_id")) ?: ""
            bookData.isbn = normalizeIsbn(bookViewCursor.getString(bookViewCursor.getColumnIndex("dc_identifier")) ?: "")
            bookData.subtitle = bookViewCursor.getString(bookViewCursor.getColumnIndex("subtitle")) ?: ""
            bookData.readPercentage = bookViewCursor.getInt(bookViewCursor.getColumnIndex("read_percentage"))
            bookData.publisher = bookViewCursor.getString(bookViewCursor.getColumnIndex("dc_publisher")) ?: ""
            bookData.productText = bookViewCursor.getString(bookViewCursor.getColumnIndex("product_text")) ?: ""
            bookData.locationLastRead = bookViewCursor.getString(bookViewCursor.getColumnIndex("location_last_read")) ?: ""
            // The record came from the books view, so it is flagged as present, and isOwned then
            // skips its provider lookup.
            bookData.knownToExistInBooksTable = true
            // The view holds no metadata array, so originalJson starts empty until
            // mergeInImpersonalData supplies one.
            bookData.originalJson = "{\"metadata\":[]}"

            return bookData
        }

        /**
         * Mirrors fromBookView but reads from ContentValues, where any key may be absent. Each
         * field falls back either to the constructor default or to a fixed value, as written per
         * line.
         */
        fun fromContentValues(values: ContentValues): BookRecord {
            val bookData = BookRecord()
            bookData.title = values.getAsString("dc_title") ?: ""
            bookData.authorString = values.getAsString("dc_creator") ?: ""
            bookData.thumbnailUrl = values.getAsString("thumbnail_url") ?: ""
            bookData.readPercentage = values.getAsInteger("read_percentage") ?: bookData.readPercentage
            bookData.fulfilmentStatus = values.getAsInteger("fulfillment_status") ?: bookData.fulfilmentStatus
            bookData.currentPage = values.getAsLong("current_page") ?: bookData.currentPage
            bookData.currentPageAsDouble = values.getAsDouble("page_number_last_read") ?: bookData.currentPageAsDouble
            bookData.downloadingState = values.getAsInteger("is_downloading") ?: 0
            bookData.fulfilmentError = values.getAsString("fulfillment_error") ?: ""
            // A missing key yields null, which is not equal to 1, so isArkBook becomes false.
            bookData.isArkBook = values.getAsInteger("is_ark_book") == 1
            bookData.pageCount = values.getAsInteger("page_count") ?: bookData.pageCount
            bookData.fileName = values.getAsString("file_name") ?: ""
            bookData.format = values.getAsString("dc_format") ?: bookData.format
            bookData.dbRowID = values.getAsLong(BaseColumns._ID) ?: bookData.dbRowID
            bookData.bookParamsRowID = values.getAsLong("book_params_row_id") ?: bookData.bookParamsRowID
            // containsKey keeps the default false when is_sample is absent; a present value counts
            // as a sample only when it is 1.
            bookData.isSample = if (values.containsKey("is_sample")) {
                values.getAsInteger("is_sample") == 1
            } else {
                bookData.isSample
            }
            // An absent date gives 0, not the constructor's -1.
            bookData.dateLastRead = values.getAsLong("date_last_read") ?: 0
            bookData.enklID = values.getAsString("ark_book_id") ?: ""
            bookData.isbn = normalizeIsbn(values.getAsString("dc_identifier") ?: "")
            bookData.subtitle = values.getAsString("subtitle") ?: ""
            bookData.readPercentage = values.getAsInteger("read_percentage") ?: 0
            bookData.publisher = values.getAsString("dc_publisher") ?: ""
            bookData.productText = values.getAsString("product_text") ?: ""
            bookData.locationLastRead = values.getAsString("location_last_read") ?: ""
            // Taken from the caller-supplied flag, not assumed true as in fromBookView.
            bookData.knownToExistInBooksTable = values.getAsBoolean(KNOWN_TO_EXIST_IN_BOOKS_TABLE) ?: false
            val metaString = values.getAsString("metadata") ?: "[]"
            // The metadata string is inserted as raw text, not parsed. A null or blank value
            // becomes [], and "[{...}]" becomes {"metadata":[{...}]}. Malformed text would only
            // surface when mergeInImpersonalData parses originalJson.
            bookData.originalJson = "{\"metadata\":${metaString.ifBlank { "[]" }}}"
            // A missing _id leaves the -1 default. The error is logged with a stack trace, but the
            // record is still returned, so its row URIs will end in -1.
            if (bookData.dbRowID == -1L) {
                HLog.e(TAG, "tried converting a cv with -1 dbRowID to BookRecord", Exception("Possible dire error"))
            }
            return bookData
        }
    }
}
