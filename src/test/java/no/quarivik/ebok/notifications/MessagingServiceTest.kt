/*
 * Drives a messaging service under Robolectric by building it with an Intent that carries
 * FirebaseMessagingService's actions and extras. It then checks the notification the service
 * posts, the alert row it stores in the EnklAlerts provider, and the Intent that notification
 * opens. deliver builds and starts the service, and it returns once something is shown.
 * storedAndOpened reads the stored row by enkl_id and pairs it with the notification's saved
 * Intent, so it needs exactly one notification on screen. The token test instead waits for the new
 * token in the viewerPreferences store, then checks the server access's last error code.
 */
package no.quarivik.ebok.notifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.peldevo.provider.DLReaderDataCommon
import no.quarivik.ebok.BookDetailsActivity
import no.quarivik.ebok.OnTheBookService
import no.quarivik.ebok.R
import no.quarivik.ebok.arkvennaccess.ServerAccess
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessagingServiceTest : OnTheBookService() {
    /**
     * A getter rather than a stored value, so each read sees the notifications posted up to that
     * moment.
     */
    private val shown get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** Delivers a message as the messaging host does. */
    private fun deliver(vararg data: Pair<String, String>) {
        // The sent time goes in as a long extra; the message's data pairs added next all go in as
        // strings.
        val intent = Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("google.sent_time", System.currentTimeMillis())
        data.forEach { (key, value) -> intent.putExtra(key, value) }
        Robolectric.buildService(MessagingService::class.java, intent).create().startCommand(0, 1)
        // Posting may happen after startCommand returns, so deliver waits until a notification is
        // shown.
        waitUntil { shown.isNotEmpty() }
    }

    /** The stored alert's category and state, and the screen its notification opens. */
    private fun storedAndOpened(enklId: String): List<Any> {
        val row = app.contentResolver.query(DLReaderDataCommon.EnklAlerts.getContentURI(app),
                arrayOf("_id", "category", "state"), "enkl_id=?", arrayOf(enklId), null)!!.use {
            it.moveToFirst()
            listOf(it.getString(0), it.getInt(1), it.getInt(2))
        }
        // single() throws unless exactly one notification is shown. The last saved Intent is the
        // one the content PendingIntent starts.
        val opens = shadowOf(shown.single().contentIntent).savedIntents.last()
        // Drops the _id from the row. For example, [2, 0, class name, true] means category 2,
        // state 0, the class the tap starts, and an _id extra equal to the row's _id.
        return row.drop(1) + opens.component!!.className + (opens.getStringExtra("_id") == row[0])
    }

    @Test
    fun pushMessageIsStoredAndShownInItsChannel() {
        deliver("id" to "7", "title" to "Anbefalt for deg", "cat" to "2", "isbn" to "9788203000045", "origin" to "campaign",
                "updated" to System.currentTimeMillis().toString())
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(7)
        assertEquals("Anbefalt for deg", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.default_notification_channel_id), notification.channelId)
        assertEquals(listOf(2, 0, BookDetailsActivity::class.java.name, true), storedAndOpened("7"))
    }

    @Test
    fun pushMessageWithoutCategoryIsAnInformationThatOpensItsDetail() {
        deliver("id" to "8", "title" to "Hei")
        assertEquals(listOf(NotificationCenter.NOTIFICATION_TYPE_INFORMATION, 0, NotificationDetailActivity::class.java.name, true),
                storedAndOpened("8"))
    }

    @Test
    fun newTokenIsSentToTheServer() {
        Robolectric.buildService(MessagingService::class.java, Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                .putExtra(FirebaseMessagingService.EXTRA_TOKEN, "token-1")).create().startCommand(0, 1)
        waitUntil { app.getSharedPreferences("viewerPreferences", 0).getString("F_D_ID", null) == "token-1" }
        assertEquals(ServerAccess.ErrorCode.SUCCESS, app.serverAccess.lastErrorCode)
    }
}
