/*
 * Reads alert rows from a content provider and exposes them as LiveData. getNotifications starts
 * the first load, and deleteNotifications and markAsRead write a new state to each row through the
 * resolver and then reload. Loading queries on the IO dispatcher and publishes on the main thread,
 * where needsReload is cleared. Deleting only updates a row's state, and the query selects rows
 * whose state is below 2.
 */
package no.quarivik.ebok.notifications

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.peldevo.provider.DLReaderDataCommon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import no.quarivik.ebok.util.HLog

class NotificationsViewModel : ViewModel() {

    /**
     * Set only on the main thread inside loadNotifications, so observers get no value until the
     * first query has finished.
     */
    private val notifications = MutableLiveData<List<Notification>>()
    /**
     * Only ever set to false in this class, so getNotifications queries once; later refreshes come
     * from loadNotifications, or from a caller setting this back to true.
     */
    var needsReload = true

    fun getNotifications(context: Context): LiveData<List<Notification>> {
        HLog.v(TAG, "getNotifications() ...")
        // The same LiveData is returned at once and filled later; calls made before the first load
        // publishes each start another query, since the flag is cleared only then.
        if (needsReload) {
            HLog.v(TAG, "Not loaded, so call for loading!")
            loadNotifications(context)
        }
        return notifications
    }

    fun loadNotifications(context: Context) {
        viewModelScope.launch(Dispatchers.IO) {
            val notificationsLoaded: MutableList<Notification> = mutableListOf()

            // A null cursor skips the loop, so an empty list is still published.
            val cursor = context.contentResolver.query(DLReaderDataCommon.EnklAlerts.getContentURI(context), PROJECTION,
                SELECTION, null, SORT_ORDER)
            cursor?.use {
                while (cursor.moveToNext()) {
                    // Every column read here is in PROJECTION, and null text columns become empty
                    // strings.
                    val currentNotification = Notification(
                        cursor.getLong(cursor.getColumnIndex("_id")),
                        cursor.getString(cursor.getColumnIndex("date_last_read")) ?: "",
                        cursor.getLong(cursor.getColumnIndex("date_received")),
                        cursor.getString(cursor.getColumnIndex("enkl_id")) ?: "",
                        cursor.getString(cursor.getColumnIndex("ingress")) ?: "",
                        cursor.getString(cursor.getColumnIndex("source_url")) ?: "",
                        cursor.getInt(cursor.getColumnIndex("state")),
                        cursor.getString(cursor.getColumnIndex("title")) ?: "",
                        cursor.getInt(cursor.getColumnIndex("category")),
                        cursor.getString(cursor.getColumnIndex("isbn")) ?: "",
                        cursor.getString(cursor.getColumnIndex("origin")) ?: "",
                        cursor.getString(cursor.getColumnIndex("html")) ?: ""
                    )
                    notificationsLoaded.add(currentNotification)
                }
            }

            // LiveData.value must be set on the main thread, and clearing the flag in the same
            // step stops getNotifications from querying again.
            withContext(Dispatchers.Main) {
                needsReload = false
                notifications.value = notificationsLoaded
            }
        }
    }

    fun deleteNotifications(goners: List<Notification>, context: Context) {
        // With no dispatcher given, this runs on viewModelScope's main dispatcher, so the resolver
        // updates run on the main thread.
        viewModelScope.launch {
            HLog.v(TAG, "About to delete these items: $goners")

            // Set state=2, instead of really deleting!
            for (goner in goners) {
                // An _id of -1 is skipped, since it has no row to update.
                if (goner._id != -1L) {

                    // With _id 42, this appends "/42" to the alerts content URI, so only that row
                    // is updated.
                    val rowUri = ContentUris.withAppendedId(DLReaderDataCommon.EnklAlerts.getContentURI(context), goner._id)

                    val deletedValues = ContentValues()
                    deletedValues.put("state", NotificationCenter.ALERT_STATE_INVISIBLE)
                    context.contentResolver.update(rowUri, deletedValues, null, null)

                    HLog.v(TAG, "Setting notification with uri $rowUri to 2")
                }
            }

            // Reload in order to reflect!
            // If nothing deleted, no reload ...
            if (goners.isNotEmpty()) {
                // Reloads whenever the list is non-empty, even if every item was skipped for
                // having _id -1.
                loadNotifications(context)
            }
        }
    }

    fun markAsRead(toBeChanged: List<Notification>, setToRead: Boolean, context: Context) {
        viewModelScope.launch {
            for (notification in toBeChanged) {
                if (notification._id != -1L) {

                    val rowUri = ContentUris.withAppendedId(DLReaderDataCommon.EnklAlerts.getContentURI(context), notification._id)

                    val updatedValues = ContentValues()
                    // Each item gets the same target state, chosen once by setToRead.
                    updatedValues.put("state", if (setToRead) NotificationCenter.ALERT_STATE_READ else NotificationCenter.ALERT_STATE_UNREAD)
                    context.contentResolver.update(rowUri, updatedValues, null, null)

                    HLog.v(TAG, "Setting read state of notification with uri $rowUri to ${if (setToRead) 1 else 0}")
                }
            }

            // Reload in order to reflect!
            // If nothing marked as read, no reload ...
            if (toBeChanged.isNotEmpty()) {
                // This reload publishes the new states, because loadNotifications runs whatever
                // needsReload holds.
                loadNotifications(context)
            }
        }
    }

    /**
     * Query settings shared by every load: the column list, the state filter that hides deleted
     * rows, and newest-first ordering.
     */
    companion object {

        private const val TAG = "ARK.[NotifViewModel]"

        // Columns to retrieve
        private val PROJECTION = arrayOf(
            "_id",
            "date_last_read",
            "date_received",
            "enkl_id",
            "ingress",
            "source_url",
            "state",
            "title",
            "category",
            "isbn",
            "origin",
            "html")

        // Which rows to retrieve, define a selection criteria
        private const val SELECTION = "state < 2"

        // Sort search results by descending date received (most recent item on top)
        private const val SORT_ORDER = "date_received DESC"
    }
}
