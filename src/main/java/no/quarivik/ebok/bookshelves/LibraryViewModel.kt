package no.quarivik.ebok.bookshelves

import android.content.Context
import android.database.Cursor
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.adobe.reader.ReaderApp
import com.peldevo.provider.DLReaderDataCommon
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import no.quarivik.ebok.ArkLeserApplication
import no.quarivik.ebok.util.HLog
import java.io.File

/**
 * The ViewModel used by the Bookshelf (list recycler view) fragments.
 */
class LibraryViewModel : ViewModel() {

    private val books = MutableLiveData<List<BookRecord>>()

    /**
     * Starts a reload of the book records if [LibraryViewModel.needsReload] is set.
     */
    fun getRecords(context: Context): LiveData<List<BookRecord>> {
        // Without needsReload, the existing LiveData is returned as is, and it has no value until
        // a first load finishes.
        if (needsReload) {
            viewModelScope.launch(Dispatchers.IO) {
                loadDbRecords(context)
            }
        }
        return books
    }

    private suspend fun loadDbRecords(context: Context) {
        // The counter rests at -1 when idle, so only the call that raises it to 0 loads. Calls
        // made during a load push it above 0 and return at once. Example: three calls arriving
        // mid-load leave it at 3, which gives one follow-up load, not three.
        if (synchronized(LibraryViewModel) { ++loadDbRecordsRequests } <= 0) {
            val requestCount = synchronized(ArkLeserApplication.cachedThreadPool) {
                HLog.i(TAG, "LibraryViewModel: loading DB records (in a coroutine)")
                FirebaseCrashlytics.getInstance().log("LibraryViewModel: loading DB records (in a coroutine)")
                val records = mutableListOf<BookRecord>()
                val cursor: Cursor? = context.contentResolver.query(
                    DLReaderDataCommon.BookView.getContentURI(context),
                    DEFAULT_PROJECTION_VIEW, null, null,
                    sortOrderLastReadAndLastBought
                )
                // A null cursor leaves records empty, which still publishes an empty list if books
                // held any.
                cursor?.use {
                    val path = ReaderApp.getDocumentsDirectory()
                    while (cursor.moveToNext()) {
                        val record = BookRecord.fromBookView(cursor)
                        // Rows whose file is absent from the documents directory are left out.
                        if (File(path, record.fileName).exists())
                            records.add(record)
                    }
                }
                needsReload = false
                // The list is republished only when its size or any record differs by
                // stricterEquals.
                var unchanged = records.size == books.value?.size
                // books.value may be replaced on the UI thread during the loop, so an index can
                // fall out of range. The exception is logged and reported instead of crashing.
                if (unchanged) try {
                    records.forEachIndexed { index, book ->
                        if (!book.stricterEquals(books.value?.get(index)))
                            unchanged = false
                    }
                } catch (npe: IndexOutOfBoundsException) {
                    // We just avoided a crash!
                    Log.w(TAG, "We just avoided a crash!", npe)
                    FirebaseCrashlytics.getInstance().also {
                        it.log("Avoided an IndexOutOfBoundsException in the LibraryViewModel.")
                        it.recordException(npe)
                    }
                }

                // Only changed data is posted. LiveData.value must be set on the main thread,
                // hence runOnUiThread.
                if (!unchanged) {
                    /* We have new data, so a redraw is called for ... */
                    ReaderApp.runOnUiThread { books.value = records }
                }

                val count = synchronized(LibraryViewModel) {
                    val current = loadDbRecordsRequests
                    // Read and reset under the lock, so requests counted after this point lead to a
                    // fresh load.
                    loadDbRecordsRequests = -1
                    current
                }
                HLog.i(TAG, "LibraryViewModel FINISHED loading DB records")
                count
            }

            // Any request made during the load causes exactly one more pass. The reset to -1 lets
            // that call reach 0 and load.
            if (requestCount > 0) {
                HLog.i(TAG, "LibraryViewModel: calling for a (recursive) reload of the DB records ...")
                FirebaseCrashlytics.getInstance()
                    .log("LibraryViewModel: calling for a (recursive) reload of the DB records ...")
                loadDbRecords(context)
            }
        }
    }


    companion object {
        private const val TAG = "ARK.[LibraryViewModel]"

        /**
         * Set to true if something changes. Will be reset to false by loadDbRecords() when complete.
         * loadDbRecords() is called from getRecords().
         */
        @JvmField
        var needsReload: Boolean = true

        /**
         * Counts requests for a refresh of the book record data; -1 when no load is running.
         * If it turns positive while a load is running, the load is repeated afterwards
         * and this is reset to -1.
         */
        private var loadDbRecordsRequests: Int = -1

        /** The most sensible combination of columns we want to pull from the db on load. */
        private val DEFAULT_PROJECTION_VIEW = arrayOf(
            "dc_title",
            "dc_creator",
            "thumbnail_url",
            "read_percentage",
            "fulfillment_status",
            "current_page",
            "is_downloading",
            "fulfillment_error",
            "is_ark_book",
            "page_count",
            "file_name",
            "dc_format",
            "_id",
            "is_sample",
            "date_last_read",
            "ark_book_id",
            "dc_identifier",
            "subtitle",
            "dc_publisher",
            "product_text",
            "metadata",
            "location_last_read",
            "book_params_row_id",
            "page_number_last_read"
        )

        const val sortOrderLastReadAndLastBought = "date_last_read DESC"

    }
}
