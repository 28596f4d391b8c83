/*
 * Stores server-pushed alerts in the app's alerts content provider and posts them to the system
 * notification area. handleNotificationsFromServer walks a JSON "notifications" array and inserts
 * or updates one row per alert, matched by its string enkl_id through getUriForNotification.
 * notificationToContentValues merges one fuller server object, such as one carrying "content",
 * into the stored row and marks it read. displayInNotificationArea turns a row's values into a
 * tappable notification, and cleanOutOlderAlerts deletes rows over a month old. All the work is in
 * the companion object, and constructing an instance only runs the cleanup.
 */
package no.quarivik.ebok.notifications

import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.DatabaseUtils
import android.net.Uri
import android.os.Build
import android.text.format.DateFormat
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.TaskStackBuilder
import com.peldevo.provider.DLReaderDataCommon
import java.util.Calendar
import java.util.Date
import no.quarivik.ebok.BookDetailsActivity
import no.quarivik.ebok.R
import no.quarivik.ebok.util.HLog
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@SuppressWarnings("MagicNumber")
class NotificationCenter(context: Context) {

    companion object {
        /**
         * Extra key set to true on every intent built by displayInNotificationArea, so the opened
         * activity can tell it was launched from a notification.
         */
        const val FROM_NOTIFICATION = "from_notification"

        /**
         * Prefix for the fallback source_url; handleNotificationsFromServer appends "/" and the
         * enkl_id when the server sends no sourceURL.
         */
        private const val notificationBaseUrl = "https://notifications.example/api/2012/04/notification"

        /**
         * Values stored in the category column; displayInNotificationArea compares the parsed
         * category only against NOTIFICATION_TYPE_RECOMMENDATION.
         */
        const val NOTIFICATION_TYPE_INFORMATION = 0
        const val NOTIFICATION_TYPE_DISCOUNT = 1
        const val NOTIFICATION_TYPE_RECOMMENDATION = 2

        /**
         * Values for the state column; in this file only ALERT_STATE_READ is written, by
         * notificationToContentValues once content arrives.
         */
        const val ALERT_STATE_UNREAD = 0
        const val ALERT_STATE_READ = 1
        const val ALERT_STATE_INVISIBLE = 2

        // The _ID is an integer; the enkl_id is a string.
        @JvmField
        val PROJECTION = arrayOf("_id",
                                 "date_last_read",
                                 "date_received",
                                 "enkl_id",
                                 "ingress",
                                 "source_url",
                                 "state",
                                 "title",
                                 "category",
                                 "isbn",
                                 "origin")

        /**
         * Returns the Uri of the last row it inserted. It returns null when nothing new was
         * inserted, the context is null, or the JSON has no "notifications" array. Updates of
         * known alerts never set the result, so for two new alerts and one known one it returns
         * the second insert's Uri.
         */
        fun handleNotificationsFromServer(alertsJSON: JSONObject?, context: Context?): Uri? {
            HLog.d(TAG, "handleNotificationsFromServer enter ...")

            if (context == null) {
                Log.e(TAG, "Cannot use a null Uri value to access DB.")
                return null
            }

            var returnUri: Uri? = null

            if (null != alertsJSON) {
                val notificationsArray: JSONArray

                // A missing or non-array "notifications" key ends the call here, before any row is
                // written.
                try {
                    notificationsArray = alertsJSON.getJSONArray("notifications")
                } catch (je: JSONException) {
                    Log.w(TAG, "Got a JSONException when trying to handle the JSON object from a notification: " + je.message, je)
                    return null
                } catch (e: Exception) {
                    Log.w(TAG, "Got an exception when trying to handle the JSON object from a notification: " + e.message, e)
                   return null
                }

                val numberOfNotificationsFromServer = notificationsArray.length()
                if (numberOfNotificationsFromServer > 0) {
                    for (i in 0 until numberOfNotificationsFromServer) {
                        var alertValues = ContentValues()
                        // Each element is handled in its own try, so a malformed entry is logged
                        // and skipped while the rest of the array is still stored.
                        try {
                            val notificationObj = notificationsArray.getJSONObject(i)

                            // Just note the enkl_id for the moment.
                            val enklId = notificationObj.getString("id")

                            // Looked up before any other field is read; a null result means no row
                            // has this enkl_id yet, which decides insert versus update at the end
                            // of the loop body.
                            val uri = getUriForNotification(enklId, context)

                            // If the notification is recognized, update it.
                            // Otherwise, add it.

                            val title = notificationObj.getString("alert")
                            // getString throws JSONException when "alert" or "summary" is absent,
                            // which drops this entry; the optString fields fall back to an empty
                            // string, or "0" for cat.
                            val ingress = notificationObj.getString("summary")
                            val isbn = notificationObj.optString("isbn")
                            val origin = notificationObj.optString("origin","")
                            val htmlText = notificationObj.optString("html")
                            val type = notificationObj.optString("cat", "0")
                            val sourceUrl: String? = if (notificationObj.has("sourceURL")) {
                                notificationObj.getString("sourceURL")
                            } else {
                                null
                            }

                            // date_received ends up holding "updated" when the server sends it,
                            // otherwise the local time of this call; cleanOutOlderAlerts ages rows
                            // by this value. optLong gives 0 if "updated" is present but not
                            // numeric.
                            val dateReceived = System.currentTimeMillis()
                            var dateLastModified: Long = dateReceived
                            if (notificationObj.has("updated")) {
                                dateLastModified = notificationObj.optLong("updated")
                            }

                            if (null != title) {
                                alertValues.put("title", title)
                            }
                            if (null != ingress) {
                                alertValues.put("ingress", ingress)
                            }
                            alertValues.put("date_received", dateLastModified)

                            if (null != sourceUrl) {
                                alertValues.put("source_url", sourceUrl)
                            } else {
                                // Assign what does not have a valid URL a link which incorporates
                                // the alert's id (enklId).
                                val requestUrl = "$notificationBaseUrl/$enklId"
                                alertValues.put("source_url", requestUrl)
                            }

                            alertValues.put("category", type)
                            alertValues.put("isbn", isbn)
                            alertValues.put("origin", origin)
                            alertValues.put("html", htmlText)

                            val downloadTimeStamp = System.currentTimeMillis()
                            alertValues.put("date_downloaded", downloadTimeStamp)

                            alertValues.put("enkl_id", enklId)

                            // The inserted row carries enkl_id, so the next getUriForNotification
                            // lookup finds it; an update rewrites the existing row's columns,
                            // including date_downloaded.
                            if (null == uri) {
                                returnUri = context.contentResolver
                                    ?.insert(DLReaderDataCommon.EnklAlerts.getContentURI(context), alertValues)
                            } else {
                                context.contentResolver?.update(uri, alertValues, null, null)
                            } // if-else
                        } catch (je: JSONException) {
                            Log.w(TAG, "Got a JSONException when trying to handle the JSON object from a notification: " + je.message)
                            je.printStackTrace()
                        } catch (e: Exception) {
                            Log.w(TAG, "Got an exception when trying to handle the JSON object from a notification: " + e.message)
                            e.printStackTrace()
                        }
                    }
                }   // if(...)
            } // if (...)

            HLog.v(TAG, "Returning " + returnUri + " (if non-null, server had a notification that we didn't already have in the DB).")
            return returnUri
        } // handleNotificationsFromServer(...)

        /**
         * Starts from the stored row's PROJECTION columns when the enkl_id is known, overlays
         * whichever server fields are present, then writes the result back by update or insert. A
         * new alert gets only enkl_id plus the server fields. Returns null for a null notification
         * or when an exception hits before the values are created, such as a missing "id".
         */
        fun notificationToContentValues(notification: JSONObject?, context: Context): ContentValues? {
            // Once created, the values are returned even if a later step fails.
            var returnValues: ContentValues? = null
            try {
                if (null != notification) {

                    val enklId = notification.getString("id")
                    val uri = getUriForNotification(enklId, context)

                    var updatedAlertValues = ContentValues()
                    returnValues = updatedAlertValues

                    if (null != uri) {
                        // The copied row includes _id, so the later update writes the same _id
                        // back along with the merged fields.
                        val cursor = context.contentResolver.query(uri, PROJECTION, null, null, null)
                        if (null != cursor) {
                            cursor.use {
                                if (it.moveToFirst()) {
                                    // Get what we can from the DB and fill in the missing values with
                                    // data from the server ...
                                    DatabaseUtils.cursorRowToContentValues(it, updatedAlertValues)
                                }
                            }
                        }
                    } else {
                        updatedAlertValues.put("enkl_id", enklId)
                    }
                    if (notification.has("alert")) {
                        updatedAlertValues.put("title", notification.getString("alert"))
                    }
                    if (notification.has("summary")) {
                        updatedAlertValues.put("ingress", notification.getString("summary"))
                    }
                    if (notification.has("origin")) {
                        updatedAlertValues.put("origin", notification.getString("origin"))
                    }
                    // Only a non-blank "content" stores html, marks the alert read and stamps
                    // date_downloaded; without it, state and html keep their stored values.
                    val hasContent = notification.has("content")
                    if (hasContent) {
                        val textField = notification.getString("content")
                        if ((null == textField) || (textField.isBlank())) {
                            Log.e(TAG, "The notification did not have a valid 'content' field!")
                        } else {
                            updatedAlertValues.put("html", notification.getString("content"))
                            updatedAlertValues.put("state", NotificationCenter.ALERT_STATE_READ)
                            updatedAlertValues.put("date_downloaded", Date().time)

                        }
                    } else {
                        Log.e(TAG, "The notification did not have a valid 'content' field!")
                    }
                    if (notification.has("sourceURL")) {
                        updatedAlertValues.put("source_url", notification.getString("sourceURL"))
                    }
                    // date_last_read is stamped on every call, with or without content.
                    updatedAlertValues.put("date_last_read", System.currentTimeMillis())

                    if (null == uri) {
                        context.contentResolver.insert(DLReaderDataCommon.EnklAlerts.getContentURI(context), updatedAlertValues)
                    } else {
                        context.contentResolver.update(uri, updatedAlertValues, null, null)
                    }

                } // if...
            } catch (je: JSONException) {
                je.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return returnValues
        } // notificationToContentValues(...)

        /**
         * The cutoff is now minus one calendar month, passed in epoch milliseconds. Calendar
         * clamps the day, so on 31 March the cutoff is the last day of February at the same time
         * of day.
         */
        fun cleanOutOlderAlerts(context: Context) {
            // Remove any notification received more than a month ago.
            val oneMonthAgo = Calendar.getInstance()
            oneMonthAgo.time = Date()
            oneMonthAgo.add(Calendar.MONTH, -1)
            var args = arrayOf(oneMonthAgo.time.time.toString())

            context.contentResolver.delete(DLReaderDataCommon.EnklAlerts.getContentURI(context),
                "date_received < ?", args)
        }

        /**
         * Reads title, enkl_id, category, isbn, origin and _id from the values as strings. The
         * body text is today's date in the device's long format, not the alert summary, and
         * currentAlertCount becomes the notification's number.
         */
        internal fun displayInNotificationArea(alertValues: ContentValues,
                                               currentAlertCount: Int,
                                               context: Context) {
            val pushTitle = alertValues.getAsString("title")
            val enklId = alertValues.getAsString("enkl_id")
            val category = alertValues.getAsString("category")
            val isbn = alertValues.getAsString("isbn")
            val origin = alertValues.getAsString("origin")
            val dbId = alertValues.getAsString("_id")

            val pushContent = DateFormat.getLongDateFormat(context).format(Date())

            // Build the notification.
            //
            // The 'setSmallIcon(...)' is what appears in the notification bar.
            val builder = NotificationCompat.Builder(
                context,
                context.getString(R.string.default_notification_channel_id)).setSmallIcon(R.drawable.ark_logo_small)
                .setContentTitle(pushTitle)
                .setTicker(pushTitle).setWhen(System.currentTimeMillis())
                .setCategory(NotificationCompat.CATEGORY_PROMO)
                .setNumber(currentAlertCount)
                .setContentText(pushContent)

            // This is the intent that gets sent when the notification is clicked.
            val notifyIntent: Intent
            // Category 2 with a non-blank isbn opens BookDetailsActivity with clickType 1 and
            // relabels the notification as a recommendation; every other case opens
            // NotificationDetailActivity. category.toInt() needs a numeric category string.
            if (category.toInt() == NOTIFICATION_TYPE_RECOMMENDATION){
                if (null != isbn && isbn.isNotBlank()){
                    @Suppress("UNUSED_VALUE")
                    notifyIntent = Intent(context, BookDetailsActivity::class.java)
                    notifyIntent.putExtra("clickType", 1)
                    builder.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
                }
                else {
                    @Suppress("UNUSED_VALUE")
                    notifyIntent = Intent(context, NotificationDetailActivity::class.java)
                }
            } else {
                @Suppress("UNUSED_VALUE")
                notifyIntent = Intent(context, NotificationDetailActivity::class.java)
            }
            // The detail extras are added only when enkl_id is present; FROM_NOTIFICATION and the
            // launch flags are set either way.
            if (null != enklId) {
                notifyIntent.putExtra("enkl_id", enklId)
                notifyIntent.putExtra("category", category)
                notifyIntent.putExtra("isbn", isbn)
                notifyIntent.putExtra("origin", origin)
                notifyIntent.putExtra("_id", dbId)
            }
            notifyIntent.putExtra(FROM_NOTIFICATION, true)
            notifyIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // The request code is the enkl_id's hash, or 0 without one, so different alerts keep
            // separate PendingIntents. FLAG_CANCEL_CURRENT replaces an older one for the same
            // alert so its extras are current. addNextIntentWithParentStack puts the activity's
            // declared parents beneath it for Back navigation.
            builder.setContentIntent(
                TaskStackBuilder.create(context)
                .addNextIntentWithParentStack(notifyIntent)
                .getPendingIntent(enklId?.hashCode() ?: 0,
                    PendingIntent.FLAG_CANCEL_CURRENT or
                            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
                ))

            val notificationSysService = NotificationManagerCompat.from(context)
            // The notification id is the numeric enkl_id, so "1234" posts as 1234 and replaces any
            // earlier notification with that id; non-numeric or absent ids all post under -1.
            var alertId = -1
            if (null != enklId) {
                try {
                    alertId = enklId.toInt()
                } catch (e: NumberFormatException) {
                    // Not a numeric id; keep the default.
                }
            }
            notificationSysService.notify(alertId, builder.build())
        }   // displayInNotificationArea(...)

        /**
         * For enkl_id "abc" stored at _id 42, it returns the base alerts Uri with "42" appended.
         * It returns null when no row matches, the query yields no cursor, or the base Uri is
         * null. Only the first matching row is used.
         */
        private fun getUriForNotification(enklId: String, context: Context): Uri? {
            var uriOrNull: Uri? = null
            val baseUri = DLReaderDataCommon.EnklAlerts.getContentURI(context)
            if (null != baseUri) {
                // Does the notification already exist?
                val cursor = context.contentResolver.query(baseUri,
                    arrayOf("_id"),
                    "enkl_id=?",
                    arrayOf(enklId),
                    null)

                if (null != cursor) {
                    cursor.use {
                        if (it.moveToFirst()) {
                            val id = it.getInt(it.getColumnIndex("_id"))
                            if (id >= 0) {
                                uriOrNull = baseUri.buildUpon().appendPath(id.toString()).build()
                            } else {
                                HLog.w(TAG, "Invalid column index: $enklId")
                            }
                        } else {
                            HLog.w(TAG, "Unable to find notification with id $enklId")
                        }
                    }
                }
            }
            return uriOrNull
        } // getUriForNotification(...)

        private const val TAG = "READER.[Notif.Center]"
    } // Companion object

    /**
     * Every construction deletes alerts older than a month, synchronously through the content
     * resolver on the calling thread.
     */
    init {
        cleanOutOlderAlerts(context = context)
    }

} // class NotificationCenter(...)
