package no.quarivik.ebok.util

import android.app.Activity
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.ContextWrapper
import android.database.DatabaseUtils
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.net.Uri
import android.util.Xml
import android.view.View
import com.adobe.reader.ReaderApp
import com.peldevo.provider.DLReaderDataCommon
import com.peldevo.reader.ReaderAnnotation
import java.io.File
import java.io.FileNotFoundException
import java.io.FileReader
import java.io.Reader
import no.quarivik.ebok.ArkLeserApplication
import no.quarivik.ebok.NacsmDetails
import no.quarivik.ebok.arkvennaccess.BookPosition
import no.quarivik.ebok.arkvennaccess.asynctasks.PositionDownloader
import org.json.JSONException
import org.xmlpull.v1.XmlPullParser

/**
 * Look-ups and updates on the library tables of DLReaderDataProvider (books, book_params,
 * bookmarks, book_view), the NACSM parser and the library's sticker bitmaps. Book rows are found
 * by their bare file name (the provider stores names without a path), so full paths are accepted
 * wherever a file name is taken.
 */
object LibraryDatabaseRoutines {
	private const val TAG = "ARK.[LibDbRoutines]"

	private const val ORANGE = 0xFFF07D00.toInt()

	val bitmap_downloaded_orange: Bitmap by lazy { shape(48, 48, ORANGE) { p -> drawCircle(24f, 24f, 22f, p) } }

	val bitmap_playlist_streaming_orange: Bitmap by lazy {
		shape(48, 48, ORANGE) { p -> drawPath(Path().apply { moveTo(8f, 4f); lineTo(44f, 24f); lineTo(8f, 44f); close() }, p) }
	}

	val bitmap_remains_to_download: Bitmap by lazy { shape(48, 48, Color.DKGRAY) { p -> drawCircle(24f, 24f, 22f, p) } }

	val bitmap_no_thumb_ebook: Bitmap by lazy { shape(120, 180, Color.LTGRAY) { p -> drawRect(0f, 0f, 120f, 180f, p) } }

	private fun shape(width: Int, height: Int, color: Int, draw: Canvas.(Paint) -> Unit): Bitmap {
		val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
		Canvas(bitmap).draw(Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color })
		return bitmap
	}

	/** "/a/b/book.epub" and "file:///a/b/book.epub" give "book.epub"; null gives null. */
	@JvmStatic
	fun getFilenameWithoutPath(path: String?): String? = path?.substringAfterLast('/')

	/** The Activity a view is shown in, or null when its context wraps none. */
	fun getActivity(view: View): Activity? {
		var context = view.context
		while (context is ContextWrapper) {
			if (context is Activity) return context
			context = context.baseContext
		}
		return null
	}

	/** The row id at the end of a content URI such as books/12, or -1 when there is none. */
	fun extractRefId(uri: Uri): Long = uri.lastPathSegment?.toLongOrNull() ?: -1L

	/** All columns of the first row the URI gives, or empty values when there is none. */
	fun uriToContentValues(resolver: ContentResolver, uri: Uri?): ContentValues {
		val values = ContentValues()
		if (uri != null) {
			resolver.query(uri, null, null, null, null)?.use { cursor ->
				if (cursor.moveToFirst()) DatabaseUtils.cursorRowToContentValues(cursor, values)
			}
		}
		return values
	}

	fun updateDatabaseRecord(uri: Uri, values: ContentValues, where: String?, whereArgs: Array<String>?, resolver: ContentResolver): Int =
		resolver.update(uri, values, where, whereArgs)

	/** The row URI under base of the first row matching selection, or null. */
	private fun findRowUri(context: Context, base: Uri, selection: String, vararg args: String): Uri? {
		context.contentResolver.query(base, arrayOf("_id"), selection, arrayOf(*args), null)?.use { cursor ->
			if (cursor.moveToFirst()) return ContentUris.withAppendedId(base, cursor.getLong(0))
		}
		return null
	}

	/** The first value of column in the first row matching selection, or null. */
	private fun findValue(context: Context, base: Uri, column: String, selection: String, vararg args: String): String? {
		context.contentResolver.query(base, arrayOf(column), selection, arrayOf(*args), null)?.use { cursor ->
			if (cursor.moveToFirst()) return cursor.getString(0)
		}
		return null
	}

	fun getBookUriFromFilename(fileName: String?, context: Context): Uri? {
		val name = getFilenameWithoutPath(fileName) ?: return null
		return findRowUri(context, DLReaderDataCommon.Books.getContentURI(context), "file_name=?", name)
	}

	/** The book whose dc_identifier, hyphens left out, is the ISBN; null for a blank ISBN. */
	fun getBookUriFromISBN(context: Context, isbn: String): Uri? {
		if (isbn.isBlank()) return null
		return findRowUri(context, DLReaderDataCommon.Books.getContentURI(context),
			"REPLACE(dc_identifier, '-', '')=?", isbn.replace("-", ""))
	}

	fun getBookParamsUriFromArkId(context: Context, arkId: String): Uri? =
		findRowUri(context, DLReaderDataCommon.BookParams.getContentURI(context), "ark_book_id=?", arkId)

	fun getBookParamsUriFromBookIdRef(context: Context, bookId: Long): Uri? =
		findRowUri(context, DLReaderDataCommon.BookParams.getContentURI(context), "fk_books_id=?", bookId.toString())

	/** The ark id of a books row id, from its book_params row; null when it has none. */
	fun getArkIdFromBookId(context: Context, bookId: String?): String? {
		if (bookId == null) return null
		return findValue(context, DLReaderDataCommon.BookParams.getContentURI(context), "ark_book_id", "fk_books_id=?", bookId)
	}

	/**
	 * The books row id of an ark id, or -1. A linked book_params row answers first; otherwise the
	 * book file the feed saved as "<ark id>.<ending>" does (OpdsHandler asks before any params row
	 * exists).
	 */
	fun getBookIdFromArkId(context: Context, arkId: String): Long {
		val linked = findValue(context, DLReaderDataCommon.BookParams.getContentURI(context), "fk_books_id",
			"ark_book_id=? AND fk_books_id IS NOT NULL", arkId)?.toLongOrNull()
		if (linked != null && linked >= 0) return linked
		val byFile = findRowUri(context, DLReaderDataCommon.Books.getContentURI(context), "file_name LIKE ?", "$arkId.%")
		return byFile?.let { extractRefId(it) } ?: -1L
	}

	/** Sets book_params.is_downloading (ArkSettingsKeys.DOWNLOAD_STATUS_*) for a books row id. */
	fun setDownloadStatus(bookId: Long, status: Int, context: Context) {
		val values = ContentValues()
		values.put("is_downloading", status)
		context.contentResolver.update(DLReaderDataCommon.BookParams.getContentURI(context), values,
			"fk_books_id=?", arrayOf(bookId.toString()))
	}

	/** As above for the book stored under this file name or path; nothing when no book has it. */
	fun setDownloadStatus(fileName: String?, status: Int, context: Context) {
		val bookUri = getBookUriFromFilename(fileName, context) ?: return
		setDownloadStatus(extractRefId(bookUri), status, context)
	}

	/** Applies the server's reading positions to the library; true when there were any. */
	fun updateDatabaseWithAllBookProgressFromServer(context: Context, positions: List<BookPosition>): Boolean {
		val application = context.applicationContext as ArkLeserApplication
		positions.forEach { PositionDownloader().updateDeviceDB(it, application) }
		return positions.isNotEmpty()
	}

	/** File names of the samples in the library. */
	fun getAllSampleBooks(context: Context): List<String> {
		val names = mutableListOf<String>()
		context.contentResolver.query(DLReaderDataCommon.BookView.getContentURI(context), arrayOf("file_name"),
			"is_sample=?", arrayOf("1"), null)?.use { cursor ->
			while (cursor.moveToNext()) cursor.getString(0)?.let { names.add(it) }
		}
		return names
	}

	/** The bookmark rows (all columns) of the book stored under this file name, in page order. */
	fun getBookmarksFromFilename(fileName: String, context: Context): List<ContentValues> {
		val rows = mutableListOf<ContentValues>()
		val bookUri = getBookUriFromFilename(fileName, context) ?: return rows
		context.contentResolver.query(DLReaderDataCommon.Bookmarks.getContentURI(context), null,
			"book_id=? AND cloud_deletion_is_pending=0", arrayOf(extractRefId(bookUri).toString()), null)?.use { cursor ->
			while (cursor.moveToNext()) {
				val values = ContentValues()
				DatabaseUtils.cursorRowToContentValues(cursor, values)
				rows.add(values)
			}
		}
		return rows
	}

	/**
	 * Rewrites the bookmark of book bookId found by its type and old locations (the end location
	 * counts for highlights only) with the new locations, note, highlighted text and vector clock,
	 * stamped now. True when a row was changed.
	 */
	fun updateBookmarkRecord(context: Context, bookId: String, type: String, text: String?, note: String?,
							 startLocation: String, endLocation: String?, oldStartLocation: String, oldEndLocation: String?,
							 vclock: VectorClock): Boolean {
		val values = ContentValues()
		values.put("note", note)
		values.put("start_location", startLocation)
		values.put("vclock", vclock.toJSON().toString())
		values.put("date_last_modified", System.currentTimeMillis())
		var where = "book_id=? AND bookmark_type=? AND start_location=?"
		val args = mutableListOf(bookId, type, oldStartLocation)
		if (DLReaderDataCommon.BookmarkType.HIGHLIGHT == type) {
			values.put("content", text)
			values.put("end_location", endLocation)
			if (oldEndLocation == null) {
				where += " AND end_location IS NULL"
			} else {
				where += " AND end_location=?"
				args.add(oldEndLocation)
			}
		}
		return context.contentResolver.update(DLReaderDataCommon.Bookmarks.getContentURI(context), values,
			where, args.toTypedArray()) > 0
	}

	/** The same, keeping the bookmark's locations. */
	fun updateBookmarkRecord(context: Context, bookId: String, type: String, text: String?, note: String?,
							 startLocation: String, endLocation: String?, vclock: VectorClock): Boolean =
		updateBookmarkRecord(context, bookId, type, text, note, startLocation, endLocation, startLocation, endLocation, vclock)

	/**
	 * The annotations of book bookId between these locations, ready to send: marked deleted when
	 * markDeleted is set or a deletion is pending, with cloudUrl when given, else the stored one.
	 */
	fun getAnnotationsToUpload(context: Context, startLocation: String, endLocation: String, bookId: String,
							   markDeleted: Boolean, cloudUrl: String?): List<ReaderAnnotation> {
		val annotations = mutableListOf<ReaderAnnotation>()
		context.contentResolver.query(DLReaderDataCommon.Bookmarks.getContentURI(context), null,
			"book_id=? AND start_location=? AND end_location=?", arrayOf(bookId, startLocation, endLocation), null)?.use { cursor ->
			while (cursor.moveToNext()) {
				val row = ContentValues()
				DatabaseUtils.cursorRowToContentValues(cursor, row)
				annotations.add(ReaderAnnotation().apply {
					id = row.getAsInteger("_id") ?: 0
					bookID = row.getAsInteger("book_id") ?: 0
					arkUID = row.getAsString("uid")
					uuid = row.getAsString("cloud_uuid")
					appID = row.getAsString("app_id")
					appName = row.getAsString("app_name")
					deviceID = row.getAsString("device_id")
					deviceName = row.getAsString("device_name")
					dateModified = row.getAsLong("date_last_modified") ?: -1L
					modified = row.getAsLong("cloud_date_last_modified") ?: -1L
					vclock = try {
						VectorClock.fromJSON(row.getAsString("vclock") ?: "")
					} catch (e: JSONException) {
						VectorClock()
					}
					notes = row.getAsString("note")
					startPageNumber = row.getAsDouble("page_number") ?: 0.0
					this.startLocation = row.getAsString("start_location")
					this.endLocation = row.getAsString("end_location")
					color = row.getAsString("color")
					selectedText = row.getAsString("content")
					isDeleted = markDeleted || row.getAsInteger("cloud_deletion_is_pending") == 1
					bookUUID = row.getAsString("book_uuid")
					annotationType = row.getAsString("bookmark_type")
					cloudURL = cloudUrl ?: row.getAsString("cloud_url")
				})
			}
		}
		return annotations
	}

	/**
	 * Removes the .nacsm books (file and books row) whose download links point at Dropbox, so the
	 * feed hands them out again. True when one was removed.
	 */
	fun pruneAllDropboxNacsms(context: Context): Boolean {
		var removed = false
		val booksUri = DLReaderDataCommon.Books.getContentURI(context)
		context.contentResolver.query(booksUri, arrayOf("_id", "file_name"), "file_name LIKE ?", arrayOf("%.nacsm"), null)?.use { cursor ->
			while (cursor.moveToNext()) {
				val file = File(ReaderApp.getDocumentsDirectory(), cursor.getString(1))
				val details = try {
					parseNACSMinput(file.path)
				} catch (e: Exception) {
					HLog.w(TAG, "Could not read $file", e)
					continue
				}
				val urls = listOf(details.documentUrl, details.format302ZipUrl, details.format303Mp3Url,
					details.format307AacUrl, details.format402StreamUrl)
				if (urls.any { it?.contains("dropbox", ignoreCase = true) == true }) {
					file.delete()
					context.contentResolver.delete(ContentUris.withAppendedId(booksUri, cursor.getLong(0)), null, null)
					removed = true
				}
			}
		}
		return removed
	}

	/**
	 * Reads a NACSM file: a <nacsm> root whose child elements (operatorURL, identifier, title,
	 * thumbnailUrl, isSample, expiration, preferredFormat, documentUrl, format302ZipUrl,
	 * format303Mp3Url, format307AacUrl, format402StreamUrl) each hold one value. Unknown elements
	 * are skipped.
	 */
	fun parseNACSMinput(input: Reader): NacsmDetails {
		val details = NacsmDetails()
		val parser = Xml.newPullParser()
		parser.setInput(input)
		var event = parser.eventType
		while (event != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_TAG && parser.depth == 2) {
				val name = parser.name
				val value = parser.nextText().trim()
				when (name) {
					"identifier" -> details.identifier = value
					"title" -> details.bookTitle = value
					"thumbnailUrl" -> details.thumbnailUrl = value
					"isSample" -> details.isSample = value.equals("true", ignoreCase = true)
					"expiration" -> details.expirationString = value
					"preferredFormat" -> details.preferredFormat = value
					"documentUrl" -> details.documentUrl = value
					"format302ZipUrl" -> details.format302ZipUrl = value
					"format303Mp3Url" -> details.format303Mp3Url = value
					"format307AacUrl" -> details.format307AacUrl = value
					"format402StreamUrl" -> details.format402StreamUrl = value
				}
			}
			event = parser.next()
		}
		return details
	}

	@Throws(FileNotFoundException::class)
	fun parseNACSMinput(fileName: String): NacsmDetails = FileReader(fileName).use { parseNACSMinput(it) }
}
