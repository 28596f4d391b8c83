/*
 * Exercises the main screen's library against the book service the base class provides, in most
 * tests after logIn. start sets the static feed flag and builds the activity. The helpers then
 * read what the library shows, either by walking the whole view tree (views, shelved, bookView,
 * recommendationShelf) or by querying the BookView provider row for a title. All waits go through
 * a 10-second waitFor that idles the main looper between polls. Effects on the server are read
 * back through service.eventsOf or through calls made via offMain. The WorkManager test installs
 * its own WorkManagerImpl and builds NetworkChecker workers by hand so it can call doWork
 * directly.
 */
package com.adobe.reader

import android.app.ProgressDialog
import android.app.SearchManager
import android.content.ComponentName
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.DatabaseUtils
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import bookservice.BookService
import com.peldevo.provider.DLReaderDataCommon
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import no.quarivik.ebok.AccountActivity
import no.quarivik.ebok.ArkSearchRecentQueriesProvider
import no.quarivik.ebok.ArkvennActivity
import no.quarivik.ebok.BookDetailsActivity
import no.quarivik.ebok.DiscountActivity
import no.quarivik.ebok.ListenActivity
import no.quarivik.ebok.ListenService
import no.quarivik.ebok.OnTheBookService
import no.quarivik.ebok.R
import no.quarivik.ebok.TestHost
import no.quarivik.ebok.arkvennaccess.BookPosition
import no.quarivik.ebok.arkvennaccess.UnsentServerMessagesCache
import no.quarivik.ebok.bookshelves.BookRecord
import no.quarivik.ebok.bookshelves.OwnedBooksAdapter
import no.quarivik.ebok.bookshelves.RecommendationsAdapter
import no.quarivik.ebok.notifications.Notification
import no.quarivik.ebok.notifications.NotificationDetailActivity
import no.quarivik.ebok.settings.MainSettingsActivity
import no.quarivik.ebok.util.ArkSettingsKeys
import no.quarivik.ebok.util.LibraryDatabaseRoutines
import no.quarivik.ebok.util.NetworkChecker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/** The library of the main screen on the book-service stand-in, signed in as Ola. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1600dp")
class ReaderMainLibraryTest : OnTheBookService() {

    /** E-books and audiobooks each on their own tab, "all" adds the shelf of the user's books; a book whose file is gone leaves the shelves. */
    @Test
    fun shelvesShowOneTypeAndLeaveOutBooksWhoseFileIsGone() {
        logIn()
        val activity = start().get()
        // Both e-books must be on the shelves; containsAll ignores order and extra titles.
        waitFor { shelved(activity).takeIf { it.containsAll(listOf(HAVET, FJELL)) } }
        // The tab shown at start lists e-books only, so the audiobook must not appear there.
        assertFalse(NORDLYS in shelved(activity))

        activity.findViewById<View>(R.id.reader_main_tab_audiobooks).performClick()
        waitFor { shelved(activity).takeIf { NORDLYS in it } } // the feed downloads the audiobook's licence after the e-books
        // On the audiobook tab the shelves hold exactly this title, once.
        assertEquals(setOf(NORDLYS), shelved(activity).toSet())

        activity.findViewById<View>(R.id.reader_main_tab_ebooks).performClick()
        activity.findViewById<View>(R.id.reader_main_tab_all).performClick()
        // Polls until one of the hscroller headings is the "my books" string.
        waitFor { texts(activity.window.decorView, R.id.hscroller_heading).takeIf { activity.getString(R.string.mainact_my_books) in it } }

        // Deletes the file of the book that the next wait expects to leave the shelves.
        File(ReaderApp.getDocumentsDirectory(), "5e1f0c2a-0000-4000-8000-000000000002.epub").delete()
        // The reload rebuilds the shelves; the wait below then expects the e-book without a file
        // gone and the other one still there.
        activity.reloadLibraryViewModel()
        waitFor { shelved(activity).takeIf { HAVET in it && FJELL !in it } }
    }

    /** The sync stores the audiobook's cover and shows the recommendation shelves; synced again, it brings the position read on another device. */
    @Test
    fun feedSyncBringsCoversShelvesAndTheServersPositions() {
        logIn()
        val controller = start()
        // thumbnail_url holds a local path here, and the wait lasts until a file exists at that
        // path.
        waitFor { bookViewRow(NORDLYS)?.getAsString("thumbnail_url")?.takeIf { File(it).isFile } }
        waitFor { recommendationShelf(controller.get()) }

        val mark = "epubcfi(/6/4!/4/2/1:0)"
        // offMain returns the call's result; the 42 here is the percentage later expected in
        // read_percentage.
        assertTrue(offMain { app.serverAccess.setLastReadPosition(E1, BookPosition(E1, mark, 42, 3.0, 10, System.currentTimeMillis()), null, null, app) })
        // The flag is set again before the resume that must load the feed a second time.
        ReaderMainActivity.loadUserFeedOnResume = true
        // Pausing and resuming reruns the feed sync, which brings the position just stored on the
        // server.
        controller.pause().resume()
        // Both the mark and 42 must reach the row; either one alone does not end the wait.
        waitFor { bookViewRow(HAVET)?.takeIf { it.getAsString("location_last_read") == mark && it.getAsInteger("read_percentage") == 42 } }
    }

    /**
     * A book the discount screen downloads shows in the library when the user is back, linked to its feed entry: the
     * next feed sync keeps it and brings the position read on another device.
     */
    @Test
    fun aBookTheDiscountScreenDownloadedShowsOnReturnAndTakesTheServersPosition() {
        logIn()
        val mark = "epubcfi(/6/4!/4/2/1:0)"
        // The position is stored on the server before the library starts, so it is already there
        // when the downloaded book is linked later.
        assertTrue(offMain { app.serverAccess.setLastReadPosition(E4, BookPosition(E4, mark, 42, 3.0, 10, System.currentTimeMillis()), null, null, app) })
        val controller = start()
        waitFor { shelved(controller.get()).takeIf { HAVET in it } }
        shadowOf(controller.get()).clickMenuItem(R.id.reader_main_menu_discount)
        // Builds the discount screen from the intent the menu click started, as the system would.
        val discount = Robolectric.buildActivity(DiscountActivity::class.java, shadowOf(controller.get()).nextStartedActivity).setup().get()
        // The library is paused while the discount screen is in front, so the later resume is a
        // real return.
        controller.pause()
        val code = discount.findViewById<EditText>(R.id.discount_code_edittext).apply { setText("NATTOG2024") }
        (code.parent as ViewGroup).let { form -> (0 until form.childCount).map(form::getChildAt).first { it is Button } }.performClick()
        // Polls until the book is registered in the library under the E4 id.
        waitFor { LibraryDatabaseRoutines.getBookParamsUriFromArkId(app, E4) }
        // A null latest dialog passes the ProgressDialog check but yields null, so polling goes on
        // until the confirming alert replaces the progress dialog.
        waitFor { ShadowAlertDialog.getLatestAlertDialog().takeIf { it !is ProgressDialog } }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        controller.resume()
        // The resume alone, without a feed sync, must already show the downloaded book.
        waitFor { shelved(controller.get()).takeIf { NATTOG in it } }
        ReaderMainActivity.loadUserFeedOnResume = true
        controller.pause().resume()
        // ark_book_id equal to E4 shows the link to the feed entry, and the mark shows that the
        // server's position was taken.
        waitFor { bookViewRow(NATTOG)?.takeIf { it.getAsString("ark_book_id") == E4 && it.getAsString("location_last_read") == mark } }
    }

    /** The library's download receiver shows the progress of a book being downloaded on its cover. */
    @Test
    fun aDownloadsProgressShowsOnItsBook() {
        logIn()
        val activity = start().get()
        val id = waitFor { bookViewRow(NORDLYS)?.getAsLong("_id") }
        // Marking the audiobook's row as downloading makes the reloaded library create a progress
        // bar for it.
        LibraryDatabaseRoutines.setDownloadStatus(id, ArkSettingsKeys.DOWNLOAD_STATUS_DOWNLOADING, app)
        activity.findViewById<View>(R.id.reader_main_tab_audiobooks).performClick()
        activity.reloadLibraryViewModel()
        // currentDownloads maps each download's uri to its bar; the first entry is used.
        val (barUri, bar) = waitFor { activity.currentDownloads.entries.firstOrNull()?.toPair() }

        // As DownloadsFollowerService reports it.
        app.sendBroadcast(Intent("no.quarivik.ebok.download_progress_report").putExtra("uri", barUri)
            .putExtra("_id", 7L).putExtra("total_size", 4000).putExtra("bytes_so_far", 1000))
        // Idling the main looper delivers the broadcast to the library's receiver.
        shadowOf(Looper.getMainLooper()).idle()
        // 1000 of 4000 bytes gives 1000 × 100 / 4000 = 25, shown as "25 %".
        assertEquals("25 %", bar.text)
        // The bar's progress is set to the bytes received, not to the percentage.
        assertEquals(1000, bar.progress)
    }

    /** The feed's reply that the server does not know the session: the session is dropped and the login alert leads to the account screen. */
    @Test
    fun aSessionTheServerNoLongerKnowsShowsTheLoginAlert() {
        logIn()
        // A second, fresh service does not know the session the sign-in got from the first one.
        val other = BookService.start(0)
        try {
            TestHost.pointAppAt("http://127.0.0.1:" + other.port)
            val activity = start().get()
            val alert = waitFor { ShadowAlertDialog.getLatestAlertDialog() }
            // The first alert must be the session-expired message.
            assertEquals(activity.getString(R.string.mainact_session_expired), shadowOf(alert).message)
            // The session is dropped before the user answers the alert.
            assertFalse(app.serverAccess.isLoggedIn)
            alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(AccountActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        } finally {
            // The second service is stopped even when an assertion fails.
            other.stop()
        }
    }

    /** A search handed to the library is kept among the recent queries the search box suggests. */
    @Test
    fun aSearchIsKeptAmongTheRecentQueries() {
        // No sign-in and no feed; the search intent is passed to buildActivity, so the activity is
        // created with it.
        val activity = start(feed = false, intent = Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Nattoget")).get()
        assertTrue(activity.isVisible(ReaderMainActivity.ViewType.SEARCH_VIEW))
        // The suggestions URI is built from the provider's authority and the search manager's
        // query path.
        val suggestions = Uri.parse("content://${ArkSearchRecentQueriesProvider.AUTHORITY}/${SearchManager.SUGGEST_URI_PATH_QUERY}")
        waitFor {
            app.contentResolver.query(suggestions, null, null, arrayOf(""), null)?.use { cursor ->
                val column = cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_QUERY)
                // Reads the query column of each row until the cursor ends, and waits until
                // "Nattoget" is among them.
                generateSequence { if (cursor.moveToNext()) cursor.getString(column) else null }.toList()
            }?.takeIf { "Nattoget" in it }
        }
    }

    /** A sample opens its details, also through its long press's menu; an audiobook opens the listening screen. */
    @Test
    fun aSampleOpensItsDetailsAndAnAudiobookTheListeningScreen() {
        logIn()
        // The metadata is fetched through offMain and parsed into the record the intent carries
        // below.
        val sample = BookRecord.fromJson(offMain { app.serverAccess.getMetadataForISBN(app, "9788203000041") }!!)
        // The downloaded sample file, handed to the library as a newly downloaded recommendation.
        val file = offMain { app.serverAccess.downloadSample(sample, false, app) }!!
        val activity = start(intent = Intent().putExtra(BookDetailsActivity.NEWLY_DOWNLOADED_RECOMMENDATION, file)
            .putExtra("book_record", sample as Parcelable)).get()

        // Tapping a sample opens its details screen.
        waitFor { bookView(activity, NATTOG) }.performClick()
        assertEquals(BookDetailsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // The long press shows a menu titled with the book; item 0 opens the details as well.
        bookView(activity, NATTOG)!!.performLongClick()
        val menu = waitFor { ShadowAlertDialog.getLatestAlertDialog() }
        assertEquals(NATTOG, shadowOf(menu).title.toString())
        shadowOf(menu).clickOnItem(0)
        assertEquals(BookDetailsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        activity.findViewById<View>(R.id.reader_main_tab_audiobooks).performClick()
        // Tapping the audiobook opens the listening screen.
        waitFor { bookView(activity, NORDLYS) }.performClick()
        val listen = shadowOf(activity).nextStartedActivity
        assertEquals(ListenActivity::class.java.name, listen.component!!.className)
        // The listening intent's data points at the local service's port.
        assertTrue(listen.data.toString().startsWith("http://127.0.0.1:" + service.port))
    }

    /** An audiobook the feed brought has the feed's ISBN and author: opened from the library and closed, its events reach the server. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the listening screen decodes the cover
    fun aFeedAudiobookOpenedFromTheLibrarySendsItsOpenEvent() {
        logIn()
        val activity = start().get()
        activity.findViewById<View>(R.id.reader_main_tab_audiobooks).performClick()
        waitFor { bookView(activity, NORDLYS) }.performClick()
        // The author comes from the feed's row for the audiobook.
        assertEquals("Ingrid Solberg", bookViewRow(NORDLYS)!!.getAsString("dc_creator"))
        val listen = shadowOf(activity).nextStartedActivity
        // Creates the player service from the listening intent.
        val player = Robolectric.buildService(ListenService::class.java, listen).create()
        // Registers the player's binder, so bindService from the listening screen gets this
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ListenService::class.java), player.get().onBind(listen))
        val screen = Robolectric.buildActivity(ListenActivity::class.java, listen).setup()
        // The openBook event must reach the server while the screen is showing.
        waitFor { service.eventsOf(OLA).firstOrNull { it.optString("isbn") == NORDLYS_ISBN && it.getJSONArray("event").optString(0) == "openBook" } }
        screen.pause().stop().destroy()
        // The time is taken before the player is destroyed, since destroying it should send the
        // last position.
        val closing = System.currentTimeMillis()
        player.destroy()
        waitFor { service.eventsOf(OLA).firstOrNull { it.optString("isbn") == NORDLYS_ISBN && it.getJSONArray("event").optString(0) == "closeBook" } }
        // Allows one second of clock slack: with closing at 10 000 ms, an update at 9 000 ms or
        // later passes.
        waitFor { offMain { app.serverAccess.getLastReadPosition(A1, app) }?.takeIf { it.updated >= closing - 1000 } } // its last position sent
    }

    /** The menu reaches the screens nothing else starts; notifications show on the main screen's own page. */
    @Test
    fun theMenuReachesTheOtherScreens() {
        val activity = start(feed = false).get()
        // Each menu item is paired with the screen it must start.
        mapOf(R.id.reader_main_menu_settings to MainSettingsActivity::class.java, R.id.reader_main_menu_membership_card to ArkvennActivity::class.java,
            R.id.reader_main_menu_discount to DiscountActivity::class.java, R.id.reader_main_menu_account to AccountActivity::class.java,
            R.id.reader_main_menu_authorization to com.adobe.reader.activation.SettingsUI::class.java
        ).forEach { (item, screen) ->
            shadowOf(activity).clickMenuItem(item)
            // nextStartedActivity takes the intent off Robolectric's queue, so each round sees
            // only its own start.
            assertEquals(screen.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
        shadowOf(activity).clickMenuItem(R.id.reader_main_menu_notifications)
        // Notifications are a view of the main screen, not a started activity.
        assertTrue(activity.isVisible(ReaderMainActivity.ViewType.NOTIFICATIONS_VIEW))
    }

    /** A book file linked from a notification's detail is downloaded and handed back to the library, which shows it. */
    @Test
    fun aBookFileLinkedFromANotificationComesIntoTheLibrary() {
        logIn()
        val activity = start(feed = false).get()
        shadowOf(activity).clickMenuItem(R.id.reader_main_menu_notifications)
        val list = activity.findViewById<ListView>(R.id.reader_main_notifications_list)
        // Polls until the list holds the notification with enkl_id "102", and takes its position.
        val campaign = waitFor { (0 until list.count).firstOrNull { (list.adapter.getItem(it) as Notification).enkl_id == "102" } }
        // A null view is enough here; the click is handled by position.
        list.performItemClick(null, campaign, 0)
        // The detail screen is started for a result, which is handed back to the library below.
        val started = shadowOf(activity).nextStartedActivityForResult
        val detail = Robolectric.buildActivity(NotificationDetailActivity::class.java, started.intent).setup().get()
        // The detail screen's WebView is the view with id 99.
        val page = shadowOf(detail.findViewById<WebView>(99))
        // Takes the first href in the HTML loaded with a base URL, polling until something is
        // loaded.
        val link = Uri.parse(Regex("href=\"([^\"]+)\"").find(waitFor { page.lastLoadDataWithBaseURL }.data)!!.groupValues[1])
        // Calls the page's WebViewClient directly with a minimal GET request for that link, as a
        // user's tap on it would.
        page.webViewClient.shouldOverrideUrlLoading(detail.findViewById(99), object : WebResourceRequest {
            override fun getUrl() = link; override fun isForMainFrame() = true; override fun isRedirect() = false
            override fun hasGesture() = true; override fun getMethod() = "GET"; override fun getRequestHeaders() = emptyMap<String, String>()
        })
        // The detail screen finishes once its download is done.
        waitFor { detail.isFinishing.takeIf { it } }
        // Robolectric does not return results by itself, so the detail's code and intent are given
        // to the library here.
        shadowOf(activity).receiveResult(started.intent, shadowOf(detail).resultCode, shadowOf(detail).resultIntent)
        // The sample appears under the title with the suffix added.
        waitFor { shelved(activity).takeIf { "$NATTOG (utdrag)" in it } }
    }

    /** The recommendations shown and the one tapped reach the server as exposure and click events when the library pauses. */
    @Test
    fun shownAndTappedRecommendationsReachTheServer() {
        logIn()
        val controller = start()
        // The shelf counts only once it has laid-out children, so child 0 can be clicked.
        val shelf = waitFor { recommendationShelf(controller.get()) }
        // Child 0 is expected to show adapter item 0, whose ISBN is matched below.
        val tapped = (shelf.adapter as RecommendationsAdapter).getItemAt(0).isbn
        shelf.getChildAt(0).performClick()
        assertEquals(BookDetailsActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)

        // The recommendation events are sent when the library pauses.
        controller.pause()
        // Waits until the click event has arrived; the exposure events are then expected to be
        // there as well.
        val events = waitFor { service.eventsOf(OLA).takeIf { e -> e.any { it.optString("what") == "RECCLICK" } } }
        // Matches the ISBN within the JSON text of entityIDs.
        fun sent(what: String) = events.any { it.optString("what") == what && it.getJSONArray("entityIDs").toString().contains(tapped) }
        assertTrue(sent("RECCLICK"))
        assertTrue(sent("RECEXPOSURE"))
    }

    /** Opening a book of the library and closing it send its reading events to the server. */
    @Test
    fun openingAndClosingABookReachTheServer() {
        logIn()
        val activity = start().get()
        // Waits for the row and the downloaded file, so the tap opens a readable book.
        waitFor { bookView(activity, HAVET)?.takeIf { File(ReaderApp.getDocumentsDirectory(), "$E1.epub").isFile } }.performClick()
        waitFor { activity.isVisible(ReaderMainActivity.ViewType.READER_VIEW).takeIf { it } }
        shadowOf(activity).clickMenuItem(R.id.reader_main_menu_close_book)
        // Both events must arrive for the book's ISBN, in any order.
        waitFor {
            service.eventsOf(OLA).filter { it.optString("isbn") == "9788203000010" }.map { it.getJSONArray("event").optString(0) }
                .takeIf { it.containsAll(listOf("openBook", "closeBook")) }
        }
    }

    /**
     * An event that fails offline is queued and the network checker scheduled; the checker sends it once the network
     * is back. A resend that fails again keeps the checker scheduled.
     */
    @Test
    fun anEventSentOfflineIsResentByTheNetworkChecker() {
        logIn()
        // Default configuration; its task executor backs the WorkManagerImpl below.
        val config = Configuration.Builder().build()
        // What WorkManager's start-up provider does when the process starts.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor), true))
        // The network info is kept so it can be restored after the offline part.
        val online = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // With no active network the app sees itself as offline.
        connectivity.setActiveNetworkInfo(null)

        // The send fails offline, which queues the event and schedules the checker as unique work.
        assertFalse(offMain { app.serverAccess.sendBookAccessSannsynUpdate(NORDLYS_ISBN, listOf("openBook"), 1234L, app) })
        // single fails unless exactly one checker is scheduled.
        val queued = checkers().single()
        assertEquals(WorkInfo.State.ENQUEUED, queued.state)
        // While offline, the checker gives failure.
        assertEquals(ListenableWorker.Result.failure(), networkChecker().doWork())

        connectivity.setActiveNetworkInfo(online)
        // The network is back, but nothing listens on port 1, so the resend fails again.
        TestHost.pointAppAt("http://127.0.0.1:1") // the book service out of reach
        // The checker returns success even then; what matters is the new checker with a different
        // id it leaves scheduled.
        assertEquals(ListenableWorker.Result.success(), networkChecker().doWork())
        assertEquals(WorkInfo.State.ENQUEUED, waitFor { checkers().singleOrNull()?.takeIf { it.id != queued.id } }.state)

        TestHost.pointAppAt("http://127.0.0.1:" + service.port)
        // With the service reachable again, this run delivers the queued event.
        assertEquals(ListenableWorker.Result.success(), networkChecker().doWork())
        // The event keeps its original time of 1234 through the queue.
        waitFor { service.eventsOf(OLA).firstOrNull { it.optString("isbn") == NORDLYS_ISBN && it.optLong("time") == 1234L } }
        // Only a single cancelled checker remains once the queue is empty.
        waitFor { checkers().takeIf { it.map { info -> info.state } == listOf(WorkInfo.State.CANCELLED) } }
    }

    /**
     * All work infos under the unique-work name of the unsent-messages queue, read with a blocking
     * get.
     */
    private fun checkers() = WorkManager.getInstance(app).getWorkInfosForUniqueWork(UnsentServerMessagesCache.TAG).get()

    /**
     * Builds a worker by hand so doWork can be called directly; the progress and foreground
     * updaters return futures that are never completed.
     */
    private fun networkChecker() = NetworkChecker(app, WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(),
        WorkerParameters.RuntimeExtras(), 1, Executors.newSingleThreadExecutor(), WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()),
        WorkerFactory.getDefaultWorkerFactory(), { _, _, _ -> SettableFuture.create() }, { _, _, _ -> SettableFuture.create() }))

    private fun start(feed: Boolean = true, intent: Intent? = null): ActivityController<ReaderMainActivity> {
        // Set before setup, because the activity reads the static flag on its first resume.
        ReaderMainActivity.loadUserFeedOnResume = feed
        return Robolectric.buildActivity(ReaderMainActivity::class.java, intent).setup()
    }

    /** The titles on the library's own shelves, of the type shown. */
    private fun shelved(activity: ReaderMainActivity): List<String> = views(activity.window.decorView)
        .filterIsInstance<RecyclerView>().mapNotNull { it.adapter as? OwnedBooksAdapter }
        .flatMap { shelf -> (0 until shelf.itemCount).map { shelf.getItem(it).title } }

    /**
     * Requires laid-out children, so callers can click getChildAt(0) right away.
     */
    private fun recommendationShelf(activity: ReaderMainActivity): RecyclerView? = views(activity.window.decorView)
        .filterIsInstance<RecyclerView>().firstOrNull { it.adapter is RecommendationsAdapter && it.childCount > 0 }

    /** The row of a book with this title on a shelf. */
    private fun bookView(activity: ReaderMainActivity, title: String): View? {
        // Matches the title view by id and text; returns null when no shelf shows the title.
        var row: View = views(activity.window.decorView)
            .firstOrNull { it.id == R.id.library_book_title && (it as TextView).text.toString() == title } ?: return null
        // Climbs to the item view that is a direct child of the RecyclerView, the view that is
        // clicked.
        while (row.parent !is RecyclerView) row = row.parent as View
        return row
    }

    /**
     * The cast assumes every view with this id is a TextView.
     */
    private fun texts(root: View, id: Int) = views(root).filter { it.id == id }.map { (it as TextView).text.toString() }

    /**
     * Every view of the tree, listed depth-first with each parent before its children.
     */
    private fun views(view: View): List<View> = InTheReader.findViews(view) { true }

    /**
     * All columns of the first BookView row with this title, or null when there is none.
     */
    private fun bookViewRow(title: String): ContentValues? =
        app.contentResolver.query(DLReaderDataCommon.BookView.getContentURI(app), null, "dc_title = ?", arrayOf(title), null)?.use {
            if (it.moveToFirst()) ContentValues().also { values -> DatabaseUtils.cursorRowToContentValues(it, values) } else null
        }

    /**
     * 10 seconds, that is 200 polls 50 ms apart.
     */
    private fun <T> waitFor(what: () -> T?): T = InTheReader.waitFor(10, what)

    private companion object {
        // The key by which service.eventsOf picks the signed-in user's events.
        const val OLA = "ola@example.com"
        // In the tests above, E1 goes with HAVET's file, E4 with NATTOG's feed link, and A1 with
        // the audiobook's position.
        const val E1 = "5e1f0c2a-0000-4000-8000-000000000001"
        const val E4 = "5e1f0c2a-0000-4000-8000-000000000004"
        const val A1 = "5e1f0c2a-0000-4000-8000-000000000005"
        const val HAVET = "Havet ved Lindesnes"
        const val FJELL = "Fjellvandreren"
        const val NATTOG = "Nattoget til Bodø"
        const val NORDLYS = "Stemmer fra nordlys"
        // Compared with the isbn field of the events the server receives.
        const val NORDLYS_ISBN = "9788203000058"
    }
}
