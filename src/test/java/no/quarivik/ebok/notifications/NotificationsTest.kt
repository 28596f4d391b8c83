/*
 * Tests the notification list and the detail screen against alerts held in the EnklAlerts
 * provider. Before each test, the user is logged in and an alert 99 dated 40 days back is
 * inserted. Then, off the main thread, a NotificationCenter is made and notifications are fetched
 * from the server; the tests expect alerts 101 to 103 from that fetch. The list test follows
 * NotificationsViewModel's LiveData through marking an alert read and deleting one. The detail
 * test opens NotificationDetailActivity for alert 102.
 */
package no.quarivik.ebok.notifications

import android.content.ContentValues
import android.content.Intent
import android.webkit.WebView
import android.widget.TextView
import com.peldevo.provider.DLReaderDataCommon
import no.quarivik.ebok.OnTheBookService
import no.quarivik.ebok.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest : OnTheBookService() {
    private val alerts get() = DLReaderDataCommon.EnklAlerts.getContentURI(app)

    /**
     * Gives null when no alert has that enkl_id.
     */
    private fun column(enklId: String, name: String) = app.contentResolver.query(alerts, arrayOf(name), "enkl_id=?", arrayOf(enklId), null)!!
            .use { if (it.moveToFirst()) it.getString(0) else null }

    @Before
    fun fetchOlasNotifications() {
        logIn()
        app.contentResolver.insert(alerts, ContentValues().apply {
            put("enkl_id", "99")
            put("title", "Gammel")
            // 40 × 24 × 3600 × 1000 = 3,456,000,000 ms, which is past Int's range, so the Long
            // literal is needed.
            put("date_received", System.currentTimeMillis() - 40L * 24 * 3600 * 1000)
        })
        offMain {
            NotificationCenter(app)
            app.serverAccess.fetchNotificationsFromServer(app)
        }
    }

    @Test
    fun listIsNewestFirstWithoutTheMonthOldOneAndCanBeMarkedReadAndDeleted() {
        val model = NotificationsViewModel()
        val list = model.getNotifications(app)
        waitUntil { list.value != null }
        // Newest first, and the month-old alert 99 is absent.
        assertEquals(listOf("103", "102", "101"), list.value!!.map { it.enkl_id })

        model.markAsRead(list.value!!.take(1), true, app)
        waitUntil { list.value!![0].state == NotificationCenter.ALERT_STATE_READ }
        // drop(1).take(1) is the second item, alert 102. Its row stays in the provider with state
        // 2 while the list drops it.
        model.deleteNotifications(list.value!!.drop(1).take(1), app)
        waitUntil { list.value!!.size == 2 }
        assertEquals(listOf("103", "101"), list.value!!.map { it.enkl_id })
        assertEquals("2", column("102", "state"))
    }

    @Test
    fun detailShowsTheServersHtmlAndMarksTheAlertRead() {
        val intent = Intent(app, NotificationDetailActivity::class.java)
                .putExtra("enkl_id", "102").putExtra("_id", column("102", "_id"))
        val activity = Robolectric.buildActivity(NotificationDetailActivity::class.java, intent).setup().get()
        assertEquals(app.getString(R.string.notifications), activity.findViewById<TextView>(R.id.actionbar_textview).text)
        val page = shadowOf(activity.findViewById<WebView>(99))
        // The page load and the state change may finish in either order, so the wait requires
        // both.
        waitUntil { page.lastLoadDataWithBaseURL != null && column("102", "state") == "1" }
        assertTrue(page.lastLoadDataWithBaseURL.data.contains("<b>NATTOG2024</b>"))
        assertTrue(column("102", "date_last_read")!!.toLong() > 0)
    }
}
