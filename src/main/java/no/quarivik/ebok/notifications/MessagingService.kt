package no.quarivik.ebok.notifications

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.util.Log
import com.peldevo.provider.DLReaderDataCommon
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import no.quarivik.ebok.ArkLeserApplication
import no.quarivik.ebok.util.HLog

/*
 * Gets messages from the Firebase Cloud Messaging system. In turn it will send an
 * Android notification to make the IO Ark app pop up a notification area notification.
 */

class MessagingService : FirebaseMessagingService() {
    companion object {
        private const val TAG = "ARK.[FirebaseMessaging]"
        fun sendRegistrationToServer(token: String, context: Context) {
            val serverAccess = (context.applicationContext as ArkLeserApplication).serverAccess
            serverAccess.uploadFirebaseToken(token, serverAccess.isLoggedIn, context)
            val settings = context.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE)
            settings.edit()
                    .putString("F_D_ID", token)
                    .apply()
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        HLog.d(TAG, "onMessageReceived. Sent time: " + remoteMessage.sentTime)
        HLog.d(TAG, "                   Message data: " + remoteMessage.data)
        // Messages without an id are dropped, since the id is the key for spotting duplicates.
        val ID = remoteMessage.data["id"] ?: return
        val title = remoteMessage.data["title"]
        val category = remoteMessage.data["cat"] ?: NotificationCenter.NOTIFICATION_TYPE_INFORMATION.toString()
        val isbn = remoteMessage.data["isbn"]
        val origin = remoteMessage.data["origin"]
        val updated = remoteMessage.data["updated"]
        // A missing or non-numeric "updated" falls back to the message's sent time, in
        // milliseconds.
        var dateReceived: Long? = updated?.toLongOrNull()
        if (dateReceived == null) {
            dateReceived = remoteMessage.sentTime
        }

        // Check if a notification with this ID has already been registered:
        val uri: Uri = DLReaderDataCommon.EnklAlerts.getContentURI(this) ?: return
        val resolver = contentResolver
        val cursor = resolver.query(uri,
                arrayOf("_id"),
                "enkl_id=?",
                arrayOf(ID), null)
        // Any stored row with the same enkl_id means this message was already handled, so it
        // returns before inserting or notifying again.
        cursor?.use {
            if (it.moveToFirst()) {
                Log.w(TAG, "Re-received notification with ID $ID. Will not notify in app.")
                return
            }
        }
        var cv = ContentValues().apply {
            put("enkl_id", ID)
            put("title", title)
            put("category", category)
            // Missing isbn and origin are stored as empty strings, not null.
            put("isbn", isbn ?: "")
            put("date_received", dateReceived)
            put("origin", origin ?: "")
        }
        try {
            val returnURI = contentResolver.insert(
                    DLReaderDataCommon.EnklAlerts.getContentURI(this)!!,
                    cv)
            if (returnURI != null) {
                val asLastPathSeg = returnURI.lastPathSegment
                // Adds the new row's id to cv, so the displayed notification carries it; if the
                // insert fails, cv has no _id.
                if (asLastPathSeg != null) cv.put("_id", asLastPathSeg)
            }
        } catch (e: Exception) {
            // A failed insert is only logged, and the notification is still shown below.
            Log.w(TAG, "Exception when trying to put received notification into DB: " + e.localizedMessage, e)
        }

        // Clean out older alerts:
        NotificationCenter.cleanOutOlderAlerts(this)
        val uri2 = DLReaderDataCommon.EnklAlerts.getContentURI(this)
        var numUnread = 0
        if (uri2 != null) {
            // The unread count (state 0 = unseen) is taken after the clean-out.
            val cursor2 = contentResolver.query(uri2,
                    arrayOf("_id"),
                    "state=?",
                    arrayOf("0"), null)
            cursor2?.use {
                numUnread = cursor2.count
            }
        }
        NotificationCenter.displayInNotificationArea(cv, numUnread, applicationContext)
        HLog.v(TAG, "onMessageReceived finished")
    }

    override fun onNewToken(nToken: String) {
        // Register the new value:
        MessagingService.sendRegistrationToServer(nToken, baseContext)
    }
}
