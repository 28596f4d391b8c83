/*
 * Shows one book's details: cover, title, price with buy or sample buttons, a table of optional
 * metadata, a collapsible description, rating stars and a horizontal list of recommendations, plus
 * bookmark and navigation tabs when the book is owned. Every entry point goes through
 * handleIntent: onCreate, onNewIntent, and a tap on a recommendation, which calls onNewIntent
 * directly. handleIntent takes a BookRecord from the intent, or fetches metadata by ISBN on the IO
 * dispatcher, then calls setupLayoutAccordingToDetails and setupRecommendationsField. The
 * bookRecord field is the state that all click handlers read. The chosen tab is stored in the
 * "viewerPreferences" store, and one result intent gathers a chosen location or edited annotations
 * for the caller.
 */
package no.quarivik.ebok

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.NotificationManager
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.database.DatabaseUtils
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.ContextMenu
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.ScrollView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import com.adobe.reader.ReaderMainActivity
import com.adobe.reader.fragments.AdobeBookmarksViewFragment
import com.adobe.reader.fragments.NavigationItemsFragment
import com.adobe.reader.utils.Utils
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.peldevo.provider.DLReaderDataCommon
import com.peldevo.reader.EditBookmarkDialog
import com.peldevo.reader.ReaderAnnotation
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.squareup.picasso.Picasso

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import no.quarivik.ebok.arkvennaccess.iterator
import no.quarivik.ebok.bookshelves.BookRecord
import no.quarivik.ebok.bookshelves.BookshelfRecyclerView
import no.quarivik.ebok.bookshelves.RecommendationsAdapter
import no.quarivik.ebok.customGuiComponents.BookBuyingActivity
import no.quarivik.ebok.customGuiComponents.GradientTextView
import no.quarivik.ebok.customGuiComponents.ItemClickSupport
import no.quarivik.ebok.customGuiComponents.snaptimepicker.SnapTimePickerFragment
import no.quarivik.ebok.fragments.AudiobookBookmarksViewFragment
import no.quarivik.ebok.notifications.NotificationCenter
import no.quarivik.ebok.util.ExposureAndClickTracker
import no.quarivik.ebok.util.HLog
import no.quarivik.ebok.util.LibraryDatabaseRoutines
import no.quarivik.ebok.util.VectorClock

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BookDetailsActivity : BookBuyingActivity(), EditBookmarkDialog.EditBookmarkDialogListener {

    /**
     * getEditBookmarkDialogLoaderID returns this value to EditBookmarkDialog. It is fixed at
     * EDIT_BOOKMARK_VIEW_CURSOR_LOADER (1), which differs from BOOKMARK_LIST_VIEW_CURSOR_LOADER
     * (0).
     */
    private val editBookmarkDialogLoaderID = EDIT_BOOKMARK_VIEW_CURSOR_LOADER

    /**
     * The book on screen. handleIntent sets it from the "book_record" extra, or builds it or
     * merges into it from server metadata on the main thread. It stays null until one of those
     * happens, so most readers use safe calls.
     */
    var bookRecord : BookRecord? = null
    /** Result handed back to the caller, e.g. a chosen location or modified annotations */
    private var resultIntent: Intent? = null

    /**
     * Set to true the first time setupRecommendationsField gets past its visibility update, and
     * never cleared in this class. As a result the click listener, the data observer and the
     * background load are attached only once per activity instance.
     */
    internal var loadingRecs = false

    /**
     * The single blocking "downloading" dialog this activity creates. getRidOfOurOwnProgressDialog
     * dismisses it and nulls it before a new one is assigned, so only one is referenced at a time.
     */
    private var ownProgressDialog: ProgressDialog?= null

    /**
     * Used here only to log the "open_notification" event in handleIntent.
     */
    private lateinit var firebaseAnalytics : FirebaseAnalytics

    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so it only hears
     * broadcasts while the activity is in the foreground.
     */
    private lateinit var broadcastReceiver : MyReceiver

    /**
     * Shared by insertRecs, which fills it, and setupRecommendationsField, which binds it to the
     * list and watches its item count.
     */
    internal lateinit var recsAdapter : RecommendationsAdapter

    /**
     * Buffers click and exposure events from handleIntent and recommendation taps; onPause and
     * onDestroy report them.
     */
    private lateinit var ecTracker : ExposureAndClickTracker

    /**
     * The setup order matters: firebaseAnalytics, ecTracker, resultIntent, modifiedAnnotations and
     * recsAdapter must all exist before handleIntent runs, because it logs to the first two and
     * fills the adapter. If handleIntent ran earlier, the lateinit fields would throw.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        HLog.v(TAG, "BookDetailsActivity onCreate!")

        setContentView(R.layout.activity_book_details)

        // Inflated without a parent because the action bar adopts it through setCustomView with
        // the explicit layout params below.
        @SuppressLint("InflateParams")
        val titleView = layoutInflater.inflate(R.layout.h_title_bar, null)
        val actionBar = supportActionBar
        if (null != actionBar) {
            // The title wraps its width, fills the bar's height and is centred.
            val layoutParams = ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,  // Width
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER)
            actionBar.setBackgroundDrawable(ColorDrawable(ResourcesCompat.getColor(resources, R.color.LightGrey3, null)))

            actionBar.setCustomView(titleView, layoutParams)
            actionBar.setDisplayShowCustomEnabled(true)
            actionBar.setDisplayShowTitleEnabled(false)
            actionBar.setDisplayShowHomeEnabled(false)
            actionBar.setDisplayHomeAsUpEnabled(true)
            // A transparent icon with up navigation enabled leaves only the back arrow next to the
            // custom title; onOptionsItemSelected handles that arrow.
            actionBar.setIcon(android.R.color.transparent)
            actionBar.setHomeButtonEnabled(true)
        }

        // Taps toggle the description between four lines under a gradient and the full text (see
        // summaryClick).
        val detailsDescriptionText = findViewById<GradientTextView>(R.id.details_description_text)
        detailsDescriptionText.setOnClickListener { v -> summaryClick(v) }

        firebaseAnalytics = Firebase.analytics

        ecTracker = ExposureAndClickTracker()

        // One intent is kept for the whole visit, so extras added by onFinishedEditBookmarkDialog
        // and returnLocationAndFinish reach the caller together.
        resultIntent = Intent()

        // Starts empty and grows with every edited bookmark during this visit; it is never
        // cleared.
        modifiedAnnotations = ArrayList()

        // The two colour arguments are both white; the heading text becomes recsAdapter.heading,
        // which the recommendations header displays.
        recsAdapter = RecommendationsAdapter(R.color.white, R.color.white, this.getString(R.string.details_those_who_read_this))

        val frontCoverImage = findViewById<ImageView>(R.id.front_cover_image)
        // Shows the generic no-thumbnail bitmap at e-book height until
        // setupLayoutAccordingToDetails loads the real cover with Picasso.
        frontCoverImage?.run {
            layoutParams.height = resources.getDimension(R.dimen.book_details_ebook_thumbnail_height).toInt()
            setImageBitmap(LibraryDatabaseRoutines.bitmap_no_thumb_ebook)
        }

        // handleIntent can leave bookRecord null, for example for a notification intent with a bad
        // ISBN. Everything below then falls to the non-owned path and hides the tab bar.
        handleIntent(intent)

        // With nothing stored, the bookmarks tab (2) opens first.
        var showTocDetailsOrBookmarks = sharedPrefs().getInt(PREF_TOC_DETAILS_BOOKMARKS, PREF_SHOW_BOOKMARKS)
        // The override applies only to this visit's start and is not written back to the
        // preferences.
        if (bookRecord?.isSample == true) {
            /* Samples always start on the details */
            showTocDetailsOrBookmarks = PREF_SHOW_DETAILS
        }

        // Exactly one button is selected when the stored value is 0, 1 or 2; any other stored
        // value selects none.
        findViewById<TextView>(R.id.bookDetails_detailsButton)?.isSelected = (showTocDetailsOrBookmarks == PREF_SHOW_DETAILS)
        findViewById<TextView>(R.id.bookDetails_bookmarksButton)?.isSelected = (showTocDetailsOrBookmarks == PREF_SHOW_BOOKMARKS)
        findViewById<TextView>(R.id.bookDetails_tocButton)?.isSelected = (showTocDetailsOrBookmarks == PREF_SHOW_TOC)



        // All three buttons share toggleBookmarksDetails, which branches on the clicked view's id.
        findViewById<TextView>(R.id.bookDetails_detailsButton)?.setOnClickListener {btn -> toggleBookmarksDetails(btn) }
        findViewById<TextView>(R.id.bookDetails_bookmarksButton)?.setOnClickListener {btn -> toggleBookmarksDetails(btn) }
        findViewById<TextView>(R.id.bookDetails_tocButton)?.setOnClickListener {btn -> toggleBookmarksDetails(btn) }


        // Tabs exist only for owned books. savedInstanceState is passed through so fragments are
        // added only on a fresh start, not after recreation.
        if (bookRecord?.isOwned(this) == true) {
            setupFragments(savedInstanceState, showTocDetailsOrBookmarks)

        } else {
            findViewById<LinearLayout>(R.id.bookDetails_buttonBar).visibility = View.GONE
        }

        // Only created here; onResume performs the registration.
        broadcastReceiver = MyReceiver()
    }

    override fun onResume() {
        super.onResume()

        // Ownership is checked on every resume rather than once, so the tab bar follows changes
        // made while the activity was paused. It shows only once its tabs have been set up.
        if (bookRecord?.isOwned(this) == true && supportFragmentManager.findFragmentByTag(BOOKMARKS_TAB_FRAGMENT_TAG) != null) {
            findViewById<LinearLayout>(R.id.bookDetails_buttonBar).visibility = View.VISIBLE

        } else {
            findViewById<LinearLayout>(R.id.bookDetails_buttonBar).visibility = View.GONE
        }

        // Listens for ACTION_ANNOTATIONS_SYNC only, through the app-local broadcast manager.
        val filter = IntentFilter()
        filter.addAction(ACTION_ANNOTATIONS_SYNC)

        // Paired with the unregister in onPause; registering again on each resume keeps the two
        // calls balanced.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter)
    }

    override fun onPause() {
        super.onPause()

        val appContext: ArkLeserApplication = application as ArkLeserApplication

        // Exposures are reported at every pause and once more at destroy.
        ecTracker.reportExposures(appContext)

        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
    }

    override fun onDestroy() {
        super.onDestroy()

        val appContext: ArkLeserApplication = application as ArkLeserApplication

        ecTracker.reportExposures(appContext)
    }

    /**
     * When annotations sync, finds the open bookmark editor by its fragment tag and turns off its
     * waiting mode; any other action, or no dialog shown, does nothing.
     */
    inner class MyReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (ACTION_ANNOTATIONS_SYNC == intent.action) {
                (supportFragmentManager.findFragmentByTag(BOOKMARK_EDITOR_FRAGMENT_TAG) as? EditBookmarkDialog)?.setWaitingModeEnabled(false)
            }
        }
    }

    /**
     * Overridden because onCreate turns off the action bar's own title. Every title therefore has
     * to be copied into the custom title view as well.
     */
    override fun setTitle(title: CharSequence) {
        super.setTitle(title)

        // This view lives in the custom title bar inflated in onCreate.
        findViewById<TextView>(R.id.actionbar_textview).text = title
    }

    /**
     * Replaces the activity's intent so later getIntent reads, such as the
     * WE_ARE_CURRENTLY_READING check in openOwnedBookButtonClick, see the new one. The
     * recommendation click listener also calls this method directly.
     */
    override fun onNewIntent(takeThisIntentInstead: Intent) {
        super.onNewIntent(takeThisIntentInstead)

        intent = takeThisIntentInstead

        handleIntent(takeThisIntentInstead)

        // The check runs as soon as handleIntent returns, before any metadata fetch it started can
        // finish. It therefore sees only a record taken from the intent, or one left over from an
        // earlier intent.
        if (bookRecord == null) {
            Log.e(TAG, "Incoming book details are NULL! How could this happen? Will finish the activity.")
            finish()
        }
    }

    /**
     * If the book in question is owned, there will be toc/details/bookrecommendations stuff present
     *
     * @param savedInstanceState The given savedInstanceState
     */
    private fun setupFragments(savedInstanceState: Bundle?, tocDetailsOrBookmarks: Int) {
        // On a fresh start, creates the bookmark and navigation fragments and commits them
        // synchronously with commitNow, so they can be found by tag at once (onResume relies on
        // that). When restoring, both locals stay null: the fragment manager brings back the
        // earlier fragments itself, and the code below only switches container visibility.
        var bookmarksTabFragment : Fragment? = null
        var navigationTabFragment : Fragment? = null

        if (null == savedInstanceState) {
            // Without a books-row URI no fragments are added. The tab bar is hidden, and since
            // onResume finds no fragment by tag, it stays hidden there too.
            val booksRowURI = bookRecord?.getBooksRowUri(this)

            if (booksRowURI == null) {
                findViewById<LinearLayout>(R.id.bookDetails_buttonBar).visibility = View.GONE
                return
            }

            // Audiobooks get audiobook bookmarks and a time picker, and the toc button is
            // relabelled with the "go to" text; other books get the Adobe bookmark and navigation
            // fragments.
            if (bookRecord?.isAudio() == true) {
                bookmarksTabFragment = AudiobookBookmarksViewFragment()
                navigationTabFragment = SnapTimePickerFragment()

                findViewById<TextView>(R.id.bookDetails_tocButton)?.text = getResources().getString(R.string.action_go_to)

            } else {
                bookmarksTabFragment = AdobeBookmarksViewFragment()
                navigationTabFragment = NavigationItemsFragment()
            }

            /* Add and commit the fragments
             * This code should only execute the first time when the activity is launched */
            supportFragmentManager
                .beginTransaction()
                .add(R.id.bookmarksFragmentPlaceHolder, bookmarksTabFragment, BOOKMARKS_TAB_FRAGMENT_TAG)
                .add(R.id.tocFragmentPlaceHolder, navigationTabFragment!!, NAVIGATION_TAB_FRAGMENT_TAG)
                .commitNowAllowingStateLoss()
        }

        /* Show details, toc, or bookmarks based on what's stored in the preferences */
        when (tocDetailsOrBookmarks) {
            // The details tab needs no change; the other two branches hide details_scrollview and
            // reveal their own placeholder.
            PREF_SHOW_DETAILS -> {

            }
            PREF_SHOW_TOC -> {
                findViewById<ScrollView>(R.id.tocFragmentPlaceHolder).visibility = View.VISIBLE
                // Called by hand because showing the container does not run a fragment hide/show
                // transaction. On a restore the local is null and this call does nothing.
                navigationTabFragment?.onHiddenChanged(false)
                findViewById<ScrollView>(R.id.details_scrollview).visibility = View.GONE
            }
            // The bookmarks fragment gets no visibility callback here, unlike the navigation
            // fragment.
            PREF_SHOW_BOOKMARKS -> {
                findViewById<ScrollView>(R.id.bookmarksFragmentPlaceHolder).visibility = View.VISIBLE
                findViewById<ScrollView>(R.id.details_scrollview).visibility = View.GONE
            }
            else -> {
                // What? There's another one of these?
            }
        }

    }

    /**
     * Replaces the adapter's contents with the records in a JSON array of book objects. A record
     * whose parsing throws JSONException is logged and skipped, and the others are still added.
     */
    internal fun insertRecs(recommendations: JSONArray) {

        recsAdapter.clear()

        for (ro in recommendations.iterator()) {
            try {
                recsAdapter.addRecord(BookRecord.fromJson(ro as JSONObject))

            } catch (e: JSONException) {
                Log.w(TAG, "Problems parsing json!", e)
            }
        }
        // A single notification after the loop fires the observer registered in
        // setupRecommendationsField once, which shows or hides the whole section depending on the
        // new count.
        recsAdapter.notifyDataSetChanged()
    }

    /**
     * Display a recommendations header and a list of recommended books based on the the given recommendations ID
     * @param recsBaseID
     */
    private fun setupRecommendationsField(recsBaseID : String) {
        // Runs on every handleIntent. Each call applies the display type, normalises the binding
        // id and updates visibility. Only the first call wires the click listener and data
        // observer and starts the background load. For example, a second call from onNewIntent
        // with a different id returns at the loadingRecs check, so no new load starts for that id.
        val outerHoldingFrame = findViewById<ConstraintLayout>(R.id.arrowFrame)

        if (outerHoldingFrame == null) {
            return
        }

        // Without the recommendations list in the layout, nothing is set up.
        val recs = findViewById<BookshelfRecyclerView>(R.id.details_recommendations_list) ?: return

        /* If we're dealing with a WrittenWord and the type is or was forced */
        bookRecord?.let {
            // Written-book display follows whether the record has the written-book download
            // content type.
            recsAdapter.setDisplayTypeWrittenBooks(it.hasWrittenBookDownloadContentType())

            // Makes bindingID agree with the content type. If the type is present but
            // hasBindingIdEB is false, bindingID becomes "EB". If the type is absent but the id
            // counts as EB, bindingID is cleared to "".
            if (it.hasBindingIdEB() != it.hasWrittenBookDownloadContentType()) {
                it.bindingID = if (it.hasWrittenBookDownloadContentType()) "EB" else ""
            }
        }

        val recsField = findViewById<TextView>(R.id.details_those_who_read_this_text)

        // An empty adapter hides the frame, list and header. The observer registered below shows
        // them again once insertRecs fills the adapter.
        if (recsAdapter.itemCount < 1) {
            /* No reccomendations found. So make it all invisible */
            HLog.v(TAG, "Recommendations count is below 1. Will make it invisible.")

            outerHoldingFrame.visibility = View.GONE
            recs.visibility = View.GONE
            recsField?.visibility = View.GONE

        } else {
            HLog.v(TAG, "We have recommendations, so do a notifyDataSetChanged() ...")

            /* tell the adapter that there is actual data */
            recs.adapter = recsAdapter
            recsAdapter.notifyDataSetChanged()
        }

        // Everything after this point attaches listeners and starts loading, which must happen
        // once, so later calls stop here.
        if (loadingRecs) {
            return
        }
        loadingRecs = true

        // The header text comes from the adapter's heading.
        recsField?.text = recsAdapter.heading
        recs.setHasFixedSize(true)
        recs.setArrowVisibility()

        // A tap logs a "RECCLICK" event and opens the tapped book in this same activity through
        // onNewIntent. Because the new intent carries CLICK_TYPE_NOTHING, handleIntent logs a
        // second event, "BROWSE", for the same ISBN when the record has a price.
        ItemClickSupport.addTo(recs).setOnItemClickListener(ItemClickSupport.OnItemClickListener { _, position, _ ->
            try {
                // Throws IndexOutOfBoundsException when the position is outside the adapter, which
                // the catch below logs.
                val br = recsAdapter.getItemAt(position)
                addClickExposeEvent("RECCLICK", br.isbn, br.origin)
                val intent = Intent(this, BookDetailsActivity::class.java)
                intent.putExtra("book_record", br as Parcelable)
                intent.putExtra(CLICK_TYPE, CLICK_TYPE_NOTHING)

                onNewIntent(intent)

            } catch (e: IndexOutOfBoundsException) {
                Log.w(TAG, "Couldn't find recommendation: " + e.localizedMessage, e)
            } catch (e: JSONException) {
                Log.w(TAG, "Couldn't add click event: " + e.localizedMessage, e)
            }
        }).setOnItemLongClickListener(ItemClickSupport.OnItemLongClickListener { _, _, _ -> true })

        // Keeps section visibility in step with the adapter on every full data change. The header
        // is looked up fresh each time and its text reset to the adapter heading.
        recsAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                super.onChanged()

                if (recsAdapter.itemCount < 1) {
                    outerHoldingFrame.visibility = View.GONE
                    recs.visibility = View.GONE
                    findViewById<TextView>(R.id.details_those_who_read_this_text)?.visibility = View.GONE

                } else {

                    outerHoldingFrame.visibility = View.VISIBLE
                    recs.visibility = View.VISIBLE
                    findViewById<TextView>(R.id.details_those_who_read_this_text)?.run {
                        visibility = View.VISIBLE
                        text = recsAdapter.heading
                    }
                }
            }
        })

        /* tell the adapter that there is actual data */
        recs.adapter = recsAdapter
        // The observer is registered by now, so this notification runs onChanged at once and
        // applies visibility for the current count.
        recsAdapter.notifyDataSetChanged()

        // Loading runs off the main thread on the IO dispatcher, keyed by recsBaseID.
        launch(Dispatchers.IO) {loadRecommendations(recsBaseID)}
    }

    /**
     * A thin forwarder to the tracker; it declares JSONException so callers such as the
     * recommendation click listener can catch it.
     */
    @Throws(JSONException::class)
    fun addClickExposeEvent(type: String, entityID: String, origin: String) {
        ecTracker.addClickExposeEvent(type, entityID, origin)
    }

    private fun handleIntent(intent: Intent) {
        // There are two paths. A record with a price, passed as "book_record", is shown at once,
        // with no network access and no metadata fetch. Otherwise an ISBN comes from the record or
        // from a notification intent, the partial layout is drawn, and metadata is fetched on the
        // IO dispatcher with a blocking progress dialog. Its result is merged into bookRecord on
        // the main thread.
        var isbn = ""

        // The click type maps to the tracked event type: 0 gives "BROWSE", 1 gives "RECCLICK", 2
        // gives "SEARCHRESULTCLICK", and any other value gives an empty type.
        val clickType = intent.getIntExtra(CLICK_TYPE, CLICK_TYPE_NOTHING) /* Default to browse_books */

        // Only the presence of the extra counts; its value is never read.
        val comingFromNotification = intent.hasExtra("from_notification")
        if (comingFromNotification) {
            firebaseAnalytics.logEvent("open_notification", null)
        }

        // When a record arrives it replaces any previous bookRecord. When it does not, the old
        // record stays and may later absorb fetched metadata.
        if (intent.hasExtra("book_record")) {
            bookRecord = intent.getParcelableExtra("book_record")
            isbn = bookRecord?.isbn ?: ""

            /* A record with a price has everything we need, so no metadata lookup */
            if (bookRecord?.hasPrice() == true) {
                // A blank ISBN skips tracking. Any exception from the tracker is swallowed, so
                // tracking never stops the details from being shown.
                if (isbn.isNotBlank()) {
                    try {
                        val type: String = when(clickType) {
                            CLICK_TYPE_NOTHING -> {
                                "BROWSE"
                            }
                            CLICK_TYPE_SEARCHRESULTCLICK -> {
                                "SEARCHRESULTCLICK"
                            }
                            CLICK_TYPE_RECCLICK -> {
                                "RECCLICK"
                            }
                            else -> {
                                ""
                            }
                        }

                        ecTracker.addClickExposeEvent(type, isbn, intent.getStringExtra("origin") ?: "")
                    } catch (e: Exception) {

                    }
                }

                setupLayoutAccordingToDetails()

                // Recommendations are keyed by the ISBN, or by enklID when the ISBN is exactly
                // empty. For example, isbn "" and enklID "123" give "123".
                setupRecommendationsField(if ("" == bookRecord?.isbn) bookRecord!!.enklID else bookRecord!!.isbn)
                return
            }
        }

        /* This is for the incoming notification case. */
        intent.getStringExtra("enkl_id")?.let {
            // enkl_id doubles as the system notification id to cancel, and the "_id" extra names
            // the alert row to mark as read.
            removePushNotification(it)
            markAsReadInDB(intent.getStringExtra("_id"))

            isbn = intent.getStringExtra("isbn") ?: ""

            // Only an ISBN of exactly 13 characters goes on. An empty or 10-character value
            // returns before any layout, recommendations or fetch.
            if (isbn.length != 13) {
                Log.e(TAG, "No valid ISBN information in the incoming intent (received '$isbn'). Returning from handleIntent() ...")
                return
            }
        }

        // This point is reached by a record without a price, whose own ISBN is used, by a
        // notification intent with a 13-character ISBN, or by neither, in which case isbn is ""
        // and nothing is tracked.
        if (isbn.isNotBlank()) {
            try {
                val type: String = when(clickType) {
                    CLICK_TYPE_NOTHING -> {
                        "BROWSE"
                    }
                    CLICK_TYPE_SEARCHRESULTCLICK -> {
                        "SEARCHRESULTCLICK"
                    }
                    CLICK_TYPE_RECCLICK -> {
                        "RECCLICK"
                    }
                    else -> {
                        ""
                    }
                }

                ecTracker.addClickExposeEvent(type, isbn, intent.getStringExtra("origin") ?: "")
            } catch (e: Exception) {

            }
        }

        // Draws whatever bookRecord currently holds; when it is null the call returns without
        // touching views.
        setupLayoutAccordingToDetails()

        // With a blank ISBN the recommendations section is left unchanged.
        if (isbn.isNotBlank()) {
            setupRecommendationsField(isbn)
        }

        /*  Without Internet access the metadata can't be fetched from the server.  */

        if (!Utils.isNetworkAvailable(getApplication())) {
            // The warning is shown and the partly filled layout stays as it is; no retry is
            // scheduled.
            AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(getString(R.string.no_network_access))
                    .setNeutralButton(android.R.string.ok, null)
                    .show()

            return
        }

        /* Open the progress dialog and finds its metadata, since
           we have insufficient data already. */

        getRidOfOurOwnProgressDialog()

        // The dialog is only created while the activity is not finishing. A BadTokenException from
        // a window that is already gone is ignored, and ownProgressDialog is only set after show
        // succeeds.
        if (!isFinishing) {
            try {
                ProgressDialog(this).apply {
                    setMessage(getString(R.string.downloading))
                    setCancelable(false)
                    show()

                    ownProgressDialog = this
                }
            } catch (e: WindowManager.BadTokenException) {

            }
        }

        // The server call runs on the IO dispatcher; dismissing the dialog and every change to
        // bookRecord happen back on the main thread.
        launch(Dispatchers.IO) {
            val appContext: ArkLeserApplication = application as ArkLeserApplication

            // Returns null when nothing usable came back, which the check below handles.
            val metadata = appContext.serverAccess.getMetadataForISBN(this@BookDetailsActivity, isbn)

            withContext(Dispatchers.Main) {
                // Dismissed before the result is examined, so the dialog closes even when metadata
                // is null.
                dismissProgressDialogAfterIntent()
            }

            // Null metadata leaves the screen as drawn before the fetch.
            if (metadata != null) {
                withContext(Dispatchers.Main) {
                try {
                    // With no record yet, a new one is built from the server JSON; otherwise the
                    // server fields are merged into the existing record.
                    if (bookRecord == null) {
                        bookRecord = BookRecord.fromJson(metadata)

                    } else {
                        bookRecord!!.mergeInImpersonalData(metadata)
                    }

                    // Unlike setupRecommendationsField, which uses the written-book content type,
                    // this sets written display to "not audio".
                    recsAdapter.setDisplayTypeWrittenBooks(!bookRecord!!.isAudio())

                } catch (je: JSONException) {
                    Log.e(TAG, "Server sent insufficient information for isbn $isbn", je)
                    // Leaves only this main-thread block, so a parse failure skips the refresh
                    // below.
                    return@withContext
                }

                    // Only reached after a record was built or merged without error.
                    refreshRecommendationsAfterIntent()
                }
            }
        }
    }

    private fun removePushNotification(notificationEnklID: String) {
        try {
            // The enkl_id string must parse as an Int; for example "4711" cancels notification
            // 4711, and a non-numeric id is silently ignored.
            val notificationID = notificationEnklID.toInt()
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(notificationID)
        } catch (e: NumberFormatException) {
        }
    }

    private fun markAsReadInDB(dbRow: String?) {
        // A null row id does nothing. Otherwise the alert row's URI is the alerts content URI with
        // the id appended as a path segment.
        dbRow?.let {
            val cv = ContentValues()

            val cloudAddress = DLReaderDataCommon.EnklAlerts.getContentURI(this).buildUpon().appendPath(it).build()

            if (cloudAddress != null) {
                // The current row is copied into cv first, so the update writes the whole row back
                // with only the two fields below changed. If the row is missing, cv holds just
                // those two fields.
                contentResolver.query(cloudAddress, null, null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        DatabaseUtils.cursorRowToContentValues(cursor, cv)
                    }
                }


                // A wall-clock timestamp in milliseconds.
                cv.put("date_last_read", System.currentTimeMillis())
                cv.put("state", NotificationCenter.ALERT_STATE_READ)

                // A provider rejecting the update with IllegalArgumentException is logged and the
                // row stays as it was.
                try {
                    contentResolver.update(cloudAddress, cv, null, null)
                } catch (iae: IllegalArgumentException) {
                    Log.w(TAG, "Couldn't update time for last accessing notification: " + iae.localizedMessage)
                }
            }
        }
    }

    /**
     * Updates the layout to suit the type of information we have
     * loaded about the book.
     */
    internal fun setupLayoutAccordingToDetails() {
        // Redraws every details view from the current record and can run many times (after each
        // intent and after metadata arrives). Each section therefore sets visibility in both
        // directions, and the metadata table is cleared before it is refilled.
        val br = bookRecord ?: return

        val owned = br.isOwned(this)
        val sample = (br.isSample)
        // An owned sample is not the full version, so its buy button and price stay available.
        val fullVersion : Boolean = !sample && owned

        /* Is this for the audiobook? */
        val audioBook : Boolean = "LYD" == br.bindingID

        /* PRICE STUFF */

        val priceT = findViewById<TextView>(R.id.details_price_placeholder)
        // audioBook is true only when bindingID equals "LYD". It picks the placeholder icon, cover
        // height, reminder visibility and where the description is anchored.
        val oneButtonBuy = findViewById<ImageButton>(R.id.button_one_click_buy)

        // Full versions hide buying. The reminder is GONE for audiobooks but INVISIBLE otherwise,
        // so it still holds its space.
        if (fullVersion) {
            /* If we own the full version of the book, hide the buy button
               and the price.
            */
            oneButtonBuy?.visibility = View.GONE

            // Price views become INVISIBLE rather than GONE, so the layout keeps their space.
            findViewById<View>(R.id.details_reminder)?.visibility = if (audioBook) View.GONE else View.INVISIBLE

            findViewById<View>(R.id.details_price)?.visibility = View.INVISIBLE
            priceT?.visibility = View.INVISIBLE

            findViewById<View>(R.id.only_available_on_website_text)?.visibility = View.GONE
            findViewById<View>(R.id.button_open)?.visibility = View.VISIBLE

        } else {
            // The whole price block is skipped when the buy button is absent from the layout.
            if (oneButtonBuy != null) {
                // Buying needs a price and a non-zero tier price. With priceTierPrice 149, the
                // text below reads "149,-"; with 0, the website-only note is shown instead.
                if (br.hasPrice() && br.priceTierPrice != 0) {
                    oneButtonBuy.isEnabled = true
                    oneButtonBuy.visibility = View.VISIBLE
                    priceT?.visibility = View.VISIBLE
                    findViewById<View>(R.id.details_price)?.visibility = View.VISIBLE
                    findViewById<View>(R.id.only_available_on_website_text)?.visibility = View.GONE
                    findViewById<View>(R.id.details_reminder)?.visibility = View.VISIBLE

                } else {
                    /* There is no price, or price is zero*/
                    oneButtonBuy.visibility = View.GONE
                    priceT?.visibility = View.GONE
                    findViewById<View>(R.id.details_price)?.visibility = View.GONE
                    findViewById<View>(R.id.only_available_on_website_text)?.visibility = View.VISIBLE
                    findViewById<View>(R.id.details_reminder)?.visibility = View.GONE
                }
            }

            /* If we don't own the book, don't allow the 'read this book' button to be clicked  */
            findViewById<View>(R.id.button_open)?.visibility = View.GONE
        }

        /* TITLE */

        findViewById<TextView>(R.id.details_title_text)?.run {
            // The title uses the bold application font, and the author line below uses the regular
            // one.
            bookRecord!!.run {
                text = this.title
                typeface = ArkLeserApplication.fontBold
            }
        }

        /* SUBTITLE */

        val subtitle = br.subtitle
        // An empty subtitle collapses its view so the author moves up.
        if (subtitle.isEmpty()) {

            findViewById<View>(R.id.details_subtitle_text)?.visibility = View.GONE

        } else {

            findViewById<TextView>(R.id.details_subtitle_text)?.run {
                visibility = View.VISIBLE
                text = subtitle
            }
        }

        /* AUTHOR */

        val creatorText = findViewById<TextView>(R.id.details_creator_text)
        creatorText?.run {
            bookRecord!!.run {
                text = this.authorString
                typeface = ArkLeserApplication.fontRegular
            }
        }

        /* PRICE STUFF  */
        priceT?.text = String.format(Locale.getDefault(), "%d,-", br.priceTierPrice)

        /* DYNAMIC ADDITIONAL FIELD */

        val detailsTableLayout = findViewById<TableLayout>(R.id.details_toggelable_field)
        // Cleared first, so repeated calls from onNewIntent or after metadata arrives do not stack
        // duplicate rows.
        detailsTableLayout?.run {
            removeAllViews()
        }

        // A blank originalJson stands in as an empty object, which yields no metadata rows.
        val json = if (br.originalJson.isBlank()) JSONObject() else JSONObject(br.originalJson)

        // Each entry is expected to be a single-key object such as {"publisher": "..."}, and each
        // yields at most one row.
        val metadata = json.optJSONArray("metadata") ?: JSONArray("[]")

        for (jo in metadata.iterator()) {
            try {
                // An entry that raises JSONException is skipped and the loop goes on.
                val row = getOptionalDetail(jo as JSONObject)

                if (row != null) {
                    findViewById<TableLayout>(R.id.details_toggelable_field)?.run {
                        addView(row, TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT))
                    }
                }
            } catch (e: JSONException) {
            }
        }

        /* Description */
        val description = findViewById<GradientTextView>(R.id.details_description_text)

        description?.run {
            bookRecord!!.run {
                // Characters up to and including space are trimmed from both ends before the HTML
                // is parsed. The text starts collapsed to four lines with a gradient, and
                // summaryClick expands it.
                val trimmedHtmlText : CharSequence = productText.trim { it <= ' ' }

                text = HtmlCompat.fromHtml(trimmedHtmlText.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY)

                maxLines = 4
                setGradient(true)
            }
        }

        /* CONSTRAING LAYOUT STUFF */

        var placeDescriptionBelow = (R.id.details_download_sample)

        // The description sits below the sample button for e-books, and below the wishlist button
        // for audiobooks.
        if (audioBook) {
            placeDescriptionBelow = (R.id.details_add_to_wishlist)
        }

        val downloadSampleButton = findViewById<ImageButton>(R.id.details_download_sample)
        downloadSampleButton?.run {
            // Only books that are not owned and have an excerpt show the sample button, so an
            // owned sample hides it.
            visibility = if (!owned && bookRecord!!.hasExcerpt) View.VISIBLE else View.GONE
        }

        val constraintLayoutParams =
        findViewById<GradientTextView>(R.id.details_description_text)?.layoutParams as? ConstraintLayout.LayoutParams
        // Only the top constraint of the description is retargeted; its other constraints stay as
        // the layout defines them.
        constraintLayoutParams?.run {
            topToBottom = placeDescriptionBelow
        }

        /* DISPLAY COVER IMAGE */

        val coverImage = findViewById<ImageView>(R.id.front_cover_image)
        coverImage?.run {
            bookRecord?.let {
                Picasso.get()
                        .load(if (it.thumbnailUrl.isBlank()) null else if (it.thumbnailUrl.startsWith('/')) "file://"+it.thumbnailUrl else it.thumbnailUrl)
                        .placeholder(if (audioBook) R.drawable.utilgjengelig_ikon_liten else R.drawable.utilgjengelig_ikon_avlang)
                        .error(if (audioBook) R.drawable.utilgjengelig_ikon_liten else R.drawable.utilgjengelig_ikon_avlang)
                        .resizeDimen(
                                R.dimen.book_details_ebook_thumbnail_width, if (audioBook) R.dimen.book_details_audiobook_thumbnail_height else R.dimen.book_details_ebook_thumbnail_height)
                        .onlyScaleDown()
                        .centerCrop()
                        .into(this)

                // The view's height is set to the same dimension requested from Picasso, so
                // audiobook covers get their own height.
                coverImage.layoutParams.height = resources.getDimension(if (audioBook) R.dimen.book_details_audiobook_thumbnail_height else R.dimen.book_details_ebook_thumbnail_height).toInt()
            }
        }

        // Goes through the overridden setTitle, which also copies the title into the custom action
        // bar view.
        setTitle(bookRecord!!.title)

        /* RATING */
        val rating = bookRecord!!.averageRating

        val stars = findViewById<RatingBar>(R.id.details_progress_stars)

        stars?.run {
            // A rating of 0 or NaN hides the stars, so an unrated book shows none.
            if (rating == 0f || rating.isNaN()) {
                /* Hide rating stars */
                visibility = View.GONE
            } else {
                HLog.w(TAG, "The rating wasn't 0.0f, it was $rating")
                visibility = View.VISIBLE
                setRating(rating)

                val drawable = progressDrawable

                if (drawable is LayerDrawable) {
                    // Tints only the layer at index 2 black with SRC_ATOP; a progress drawable
                    // that is not a LayerDrawable keeps its colours.
                    drawable.getDrawable(2)?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.BLACK, BlendModeCompat.SRC_ATOP)
                }
            }
        }
    }

    /**
     * Returns a rowObject (or null), containing a detail name and value.
     * @param detail
     * @return
     */
    private fun getOptionalDetail(detail: JSONObject): TableRow? {

        // Only the first key of the object is read; any further keys are ignored.
        val key = detail.keys()

        // An object with no keys yields no row.
        if (key.hasNext()) {

            val name = key.next().toString()

            val fieldO: Any? =
                try {
                    detail.get(name)

                } catch (je: JSONException) {
                    return null
                }

            if (fieldO == null) return null

            // An empty string, like a value that is neither a string nor an array (for example a
            // number or JSONObject.NULL), leaves elementValue empty and returns null below.
            if (fieldO == "") return null

            var elementValue : String = ""

            if (fieldO is String) {
                elementValue = fieldO.toString()

            } else if (fieldO is JSONArray) {
                // Array entries are joined with ", " and empty entries skipped, so ["a", "", "b"]
                // becomes "a, b".
                val len = fieldO.length()

                for (j in 0 until len) {
                    val value = fieldO.optString(j)

                    if (value != null && value.isNotEmpty()) {
                        elementValue += "$value, "
                    }
                }

                // Removes the separator left after the last entry.
                if (elementValue.endsWith(", ")) {
                    elementValue = elementValue.substring(0, elementValue.length - 2)
                }
            }
            // Characters up to and including space are trimmed, so a value of only whitespace is
            // treated as empty.
            elementValue = elementValue.trim { it <= ' ' }

            // An empty value means no row, so callers just skip the entry.
            if (elementValue.isEmpty()) {
                return null
            }

            // The row holds a header view and a value view, both with 20dp padding on the sides
            // and the regular font.
            val row = TableRow(this)
            row.layoutParams = TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT)

            val textParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)

            /* FIELD NAME HEADER */
            val headerT = TextView(this)
            headerT.layoutParams = textParams
            val padTwentyDP = resources.getDimension(R.dimen.twentyDP).toInt()
            headerT.setPadding(padTwentyDP, 0, padTwentyDP, 0)
            headerT.setTextColor(resources.getColor(R.color.DarkGrey2))
            headerT.typeface = ArkLeserApplication.fontRegular

            headerT.layoutParams = TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT)

            /* VALUE STRING */
            val valueT = TextView(this)
            valueT.layoutParams = textParams
            valueT.setPadding(padTwentyDP, 0, padTwentyDP, 0)
            valueT.setTextColor(resources.getColor(R.color.DarkGrey2))
            valueT.typeface = ArkLeserApplication.fontRegular

            valueT.layoutParams = TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT)

            valueT.text = elementValue

            // Each known key sets the header label; an unknown key returns null, so only these
            // keys ever reach the table.
            when (name) {
                "isbn" -> {
                    // When the metadata ISBN is not 13 characters, the record's own ISBN is shown
                    // if that one is 13 characters; otherwise the row is dropped.
                    if (elementValue.length != 13) {
                        if (bookRecord!!.isbn.length != 13) {
                            return null
                        }
                        valueT.text = bookRecord!!.isbn
                    }
                    headerT.text = getString(R.string.isbn_colon)
                }
                "original_title" -> headerT.text = getString(R.string.details_file_format_colon)
                "language" -> {
                    // The first entry of the record's languageID decides the displayed value: "no"
                    // or "no_no" gives the no_no string, one containing "bm" or "nn" gives the
                    // matching string, and anything else keeps the raw metadata value.
                    headerT.text = getString(R.string.details_language_colon)
                    if (bookRecord!!.languageID.isNotEmpty()) {
                        val language = bookRecord!!.languageID.iterator().next()
                        val lang = language.toLowerCase(Locale.getDefault())
                        if (lang == "no" || lang == "no_no") {
                            valueT.text = getString(R.string.no_no)
                        } else if (lang.contains("bm")) {
                            valueT.text = getString(R.string.no_bm)
                        } else if (lang.contains("nn")) {
                            valueT.text = getString(R.string.no_nn)
                        }
                    }
                }
                "resource_type" -> headerT.text = getString(R.string.details_resource_type_colon)
                "drm" -> headerT.text = getString(R.string.details_resource_type_colon)
                "series_title" -> headerT.text = getString(R.string.details_series_title_colon)
                "series_number" -> headerT.text = getString(R.string.details_series_number_colon)
                "age_group" -> headerT.text = getString(R.string.details_age_group_colon)
                "publisher" -> headerT.text = getString(R.string.details_publisher_colon)
                "published_year" -> headerT.text = getString(R.string.details_published_year_colon)
                "pages" -> {
                    // The page count must parse as an Int and be non-zero. For example, "320"
                    // gives a row, while "0" or "320 s." gives none.
                    val pages: Int
                    try {
                        pages = elementValue.toInt()
                    } catch (nfe: NumberFormatException) {
                        return null
                    }

                    if (pages == 0) {
                        return null
                    }
                    headerT.text = getString(R.string.details_pages_colon)
                }
                "play_time" -> headerT.text = getString(R.string.details_play_time_colon)
                "genre" -> headerT.text = getString(R.string.details_genre_colon)
                "genre_and_type" -> headerT.text = getString(R.string.details_genre_and_type_colon)
                "subject_time" -> headerT.text = getString(R.string.details_subject_time_colon)
                "subject_place" -> headerT.text = getString(R.string.details_subject_place_colon)
                "subject_word" -> headerT.text = getString(R.string.details_subject_word_colon)
                "translator" -> headerT.text = getString(R.string.details_file_format_colon)
                "file_format" -> headerT.text = getString(R.string.details_file_format_colon)
                else -> return null
            }

            // The header is added before the value, so it is the first cell in the row.
            row.addView(headerT)
            row.addView(valueT)

            return row
        }
        return null
    }

    /**
     * Called when the user hits the 'download sample' button.
     * @param view
     */
    fun downloadSampleButtonClick(view: View) {

        // The network is checked first. Then the click must come from the sample button itself,
        // and an owned book is opened instead of sampled. Otherwise the sample is downloaded on
        // the shared thread pool under a blocking dialog, and on success the app switches to the
        // main reader activity in a fresh task.
        if (!Utils.isNetworkAvailable(application)) {

            val msg = R.string.no_network_access
            AlertDialog.Builder(this@BookDetailsActivity)
                    .setMessage(msg)
                    .setTitle(R.string.error)
                    .setNeutralButton(android.R.string.ok, null)
                    .create()
                    .show()

            return
        }

        // Only the sample button proceeds; a click from any other view stops here.
        if (view != findViewById<View>(R.id.details_download_sample)) {
            return
        }

        // For an owned book the sample is not downloaded; the book opens through
        // openOwnedBookButtonClick instead.
        if (bookRecord?.isOwned(this) == true) {
            openOwnedBookButtonClick(view)
            return
        }

        // Any purchase dialog and this activity's own dialog are closed before the new one opens,
        // so at most one is on screen.
        dismissPurchaseProgressDialog()

        getRidOfOurOwnProgressDialog()

        ownProgressDialog = ProgressDialog(this)
        (ownProgressDialog)!!.apply {
            setMessage(getString(R.string.downloading))
            setCancelable(false)
        }

        ownProgressDialog!!.show()
        // Sets a static flag on ReaderMainActivity, before the download starts.
        ReaderMainActivity.loadUserFeedOnResume = true

        // The download blocks a pool thread; its result is handled back on the UI thread with
        // runOnUiThread.
        ArkLeserApplication.cachedThreadPool.submit {

            val appContext : ArkLeserApplication = application as ArkLeserApplication

            val filename = bookRecord?.let {
                appContext.serverAccess.downloadSample(it, it.hasAudioBookDownloadContentType(), this@BookDetailsActivity)
            }

            runOnUiThread {
                getRidOfOurOwnProgressDialog()

                // A null filename covers both a failed download and a null bookRecord. The dialog
                // shows the server's last error reason, and OK finishes with RESULT_CANCELED.
                if (filename == null) { // something went wrong
                    try {
                        AlertDialog.Builder(this@BookDetailsActivity)
                                .setMessage(appContext.serverAccess.lastErrorReason)
                                .setTitle(R.string.error)
                                .setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { _, _ ->
                                    setResult(RESULT_CANCELED)
                                    finish()
                                })
                                .create()
                                .show()
                    } catch (ise: IllegalStateException) {
                        Log.e(TAG, "Here's an illegal state: " + ise.localizedMessage, ise)
                    }

                } else {
                    /*  We have downloaded something, so switch to the library. */

                    setLibraryToAudio(bookRecord?.hasAudioBookDownloadContentType() == true || bookRecord?.hasBindingIdEB() != true)

                    // Before switching, the library is set to audio when the record has the
                    // audiobook content type or lacks the EB binding. For example, an e-book with
                    // the EB binding and no audio type sets it to false.
                    val i = Intent(this@BookDetailsActivity, ReaderMainActivity::class.java)
                    i.putExtra(NEWLY_DOWNLOADED_RECOMMENDATION, filename)
                    i.putExtra("book_record", bookRecord as? Parcelable)
                    i.putExtra(SHOULD_HAVE_BEEN_FOR_RESULT, "dummy")
                    // NEW_TASK together with CLEAR_TASK starts the main activity in a fresh task,
                    // removing this activity and anything below it.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    setResult(RESULT_OK, i)
                    startActivity(i)

                    finish()
                }
            }
        }
    }

    /**
     * Dismisses this activity's own progress dialog, if it is showing.
     */
    internal fun getRidOfOurOwnProgressDialog() {
        // While finishing, this does nothing, and the reference is kept as well.
        if (!isFinishing) {
            try {
                ownProgressDialog?.run {
                    if (isShowing) {
                        hide()
                        dismiss()
                    }
                }
            } catch (iae : IllegalArgumentException) {
            }

            // Cleared even when no dialog was showing, so the next caller starts from null.
            ownProgressDialog = null
        }
    }

    /**
     * The up arrow only finishes; whatever result was already set, for example by an edited
     * bookmark, goes back unchanged.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when(item.itemId) {
            android.R.id.home -> {
                finish()

                true
            }

            else -> super.onOptionsItemSelected(item)
        }

    /**
     * Returning true without inflating anything shows an empty options menu, so only the up arrow
     * appears.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean = true

    /**
     * The same bookmark menu is inflated for every view registered for a context menu.
     */
    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)

        menuInflater.inflate(R.menu.audiobook_bookmarklist_context_menu, menu)
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {

        // Carries the list position of the long-pressed row.
        val info = item.menuInfo as AdapterView.AdapterContextMenuInfo

        when (item.itemId) {
            // Deletion only reaches the audiobook bookmarks fragment. With the Adobe fragment the
            // cast gives null, nothing is deleted, and true is still returned.
            R.id.delete_bookmark -> {
                (supportFragmentManager.findFragmentByTag(BOOKMARKS_TAB_FRAGMENT_TAG) as? AudiobookBookmarksViewFragment)?.deleteBookmark(info.position)
                return true
            }

            else -> return super.onContextItemSelected(item)
        }
    }

    /**
     * Flips the metadata table between visible and gone and swaps the tapped view's end icon to
     * match. When the table is missing, only the icon changes, to collapse.
     */
    fun toggleDetailsField(view: View?) {
        val detailsField = findViewById<TableLayout>(R.id.details_toggelable_field)
        // Any state other than VISIBLE, whether GONE or INVISIBLE, counts as collapsed and is
        // expanded below.
        if (detailsField != null && detailsField.visibility == View.VISIBLE) {
            detailsField.visibility = View.GONE
            (view as? TextView)?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.expand, 0)
        } else {
            detailsField?.visibility = View.VISIBLE
            (view as? TextView)?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.collapse, 0)
        }
    }

    /**
     * Expands or collapses the description. When the gradient is on, the text goes to unlimited
     * lines; otherwise it goes back to four lines with the gradient, re-parsed from the record's
     * productText.
     */
    fun summaryClick(view: View) {
        (view as? GradientTextView)?.let {
            // The gradient flag is the collapsed state that setupLayoutAccordingToDetails sets up.
            if (it.isGradient()) {

                /* Show the whole thing */

                it.maxLines = Int.MAX_VALUE
                it.setGradient(false)

                /* Add a trailing line break when there are only a few lines */

                if (it.lineCount < 5) {
                    // lineCount still reflects the last layout. For a text shorter than five
                    // lines, a trailing <br/> is added before re-parsing.
                    it.text = HtmlCompat.fromHtml((bookRecord?.productText ?: "") + "<br/>\n", HtmlCompat.FROM_HTML_MODE_LEGACY)
                }

            } else {
                it.maxLines = 4
                it.setGradient(true)

                it.text = HtmlCompat.fromHtml(bookRecord?.productText ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
            }
        }
    }

    /**
     * If the ISBN matches the WE_ARE_CURRENTLY_READING extra, this only finishes. A null record
     * with no such extra also compares equal and finishes.
     */
    fun openOwnedBookButtonClick(ignored: View) {
        /*  This is the book currently being read, so just go back to it */
        if (bookRecord?.isbn == intent.getStringExtra(WE_ARE_CURRENTLY_READING)) {
            finish()
            return
        }

        // Opening needs an owned record with an enklID. The reader starts in a fresh task with the
        // record under BOOK_TO_OPEN, and the caller gets RESULT_CLICKED_OWNED_BOOK (101).
        if ((bookRecord?.isOwned(this) == true) && (bookRecord?.enklID != null)) {
            val intent = Intent(this, ReaderMainActivity::class.java)
            intent.putExtra(SHOULD_HAVE_BEEN_FOR_RESULT, "dummy")
            intent.putExtra(BOOK_TO_OPEN, bookRecord as? Parcelable)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)

            // The same intent serves as the result data and as the launch intent.
            setResult(RESULT_CLICKED_OWNED_BOOK, intent)
            startActivity(intent)

            finish()
        }
    }

    /**
     * Only a record with a price can be bought. Otherwise the tapped view is disabled and nothing
     * else happens.
     */
    fun oneButtonBuyClick(view: View) {
        val br = bookRecord

        if (br?.hasPrice() == true) {
            // Stores true unless the record has the audiobook content type; this preference is
            // written before the purchase starts.
            prefsEditor().putBoolean("BooksAsWrittenText", bookRecord?.hasAudioBookDownloadContentType() != true).apply()

            // Hidden and disabled right away, so a second tap cannot start another purchase.
            findViewById<ImageButton>(R.id.button_one_click_buy)?.run {
                isEnabled = false
                visibility = View.GONE
            }

            // Passes the ISBN, tier product id, tier price and list price to the base class
            // purchase flow.
            bookRecord!!.run {
                oneClickPurchase(isbn, priceTierProductID, priceTierPrice, listPrice)
            }
        } else {
            view.isEnabled = false
        }
    }

    /**
     * The library mode is chosen before the base class handles the purchase: audio unless the
     * record has the EB binding.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        setLibraryToAudio(bookRecord?.hasBindingIdEB() != true)

        super.onPurchasesUpdated(billingResult, purchases)
    }

    /**
     * The arrow buttons share a ConstraintLayout parent with the list. Left scrolls to the layout
     * position of the first attached child with the direction flag false, then refreshes the
     * arrows.
     */
    fun leftArrowClick(caller: View) {
        val arrowFrame = caller.parent as? ConstraintLayout ?: return

        val recs = arrowFrame.findViewById<BookshelfRecyclerView>(R.id.details_recommendations_list) ?: return

        // An empty list has no child, so nothing scrolls.
        val compoundMostLeft = recs.getChildAt(0) ?: return

        // The layout manager is cast to the snapping manager, since that class provides the
        // directional smoothScrollToPosition.
        if (recs.layoutManager != null) {
            (recs.layoutManager as BookshelfRecyclerView.SnappyScrollingLinearLayoutManager).smoothScrollToPosition(recs, recs.state, recs.getChildLayoutPosition(compoundMostLeft), false)
        }

        recs.setArrowVisibility()
    }

    /**
     * Right scrolls to the position of the last attached child with the direction flag true. With
     * no children, index -1 gives null and the method returns before refreshing the arrows.
     */
    fun rightArrowClick(caller: View) {
        val arrowFrame = caller.parent as? ConstraintLayout ?: return

        val recs = arrowFrame.findViewById<BookshelfRecyclerView>(R.id.details_recommendations_list) ?: return

        if (recs.layoutManager != null) {
            val compoundMostRight : View = recs.getChildAt((recs.layoutManager as BookshelfRecyclerView.SnappyScrollingLinearLayoutManager).childCount -1) ?: return

            (recs.layoutManager as BookshelfRecyclerView.SnappyScrollingLinearLayoutManager).smoothScrollToPosition(recs, recs.state, recs.getChildLayoutPosition(compoundMostRight), true)
        }

        recs.setArrowVisibility()
    }


    /* Bookmarks/TOC/Details */
    /**
     * Toggle between bookmarks, table of contents or details
     *
     * @param clickedElement
     */
    fun toggleBookmarksDetails(clickedElement: View) {
        // Selects the tapped tab, deselects the other two, shows only its container and stores the
        // choice, so the next onCreate opens the same tab (unless the book is a sample).
        val editor = prefsEditor()
        // Null until setupFragments has added the fragments, and then every onHiddenChanged call
        // below is skipped.
        val tocFragment = supportFragmentManager.findFragmentByTag(NAVIGATION_TAB_FRAGMENT_TAG)

        when(clickedElement.id) {
            R.id.bookDetails_bookmarksButton -> {


                clickedElement.isSelected= true

                findViewById<TextView>(R.id.bookDetails_detailsButton)?.isSelected= false
                findViewById<TextView>(R.id.bookDetails_tocButton)?.isSelected= false

                editor.putInt(PREF_TOC_DETAILS_BOOKMARKS, PREF_SHOW_BOOKMARKS)

                findViewById<ScrollView>(R.id.tocFragmentPlaceHolder)?.visibility= View.GONE

                // Container visibility does not trigger fragment hide/show callbacks, so the
                // navigation fragment is told directly.
                tocFragment?.onHiddenChanged(true)

                findViewById<ScrollView>(R.id.details_scrollview)?.visibility= View.GONE

                findViewById<ScrollView>(R.id.bookmarksFragmentPlaceHolder)?.visibility= View.VISIBLE
            }
            R.id.bookDetails_detailsButton -> {
                clickedElement.isSelected= true

                findViewById<TextView>(R.id.bookDetails_bookmarksButton)?.isSelected= false
                findViewById<TextView>(R.id.bookDetails_tocButton)?.isSelected= false

                editor.putInt(PREF_TOC_DETAILS_BOOKMARKS, PREF_SHOW_DETAILS)

                findViewById<ScrollView>(R.id.tocFragmentPlaceHolder)?.visibility= View.GONE

                tocFragment?.onHiddenChanged(true)

                findViewById<ScrollView>(R.id.bookmarksFragmentPlaceHolder)?.visibility= View.GONE

                findViewById<ScrollView>(R.id.details_scrollview)?.visibility= View.VISIBLE
            }
            else -> {
                // Any id other than the two above falls into the toc branch; an id that is not the
                // toc button is logged but still selects toc.
                if (clickedElement.id != R.id.bookDetails_tocButton) {
                    Log.w(TAG, "Click registered on $clickedElement ... ?!")
                }

                clickedElement.isSelected= true

                findViewById<TextView>(R.id.bookDetails_detailsButton)?.isSelected= false
                findViewById<TextView>(R.id.bookDetails_bookmarksButton)?.isSelected= false

                editor.putInt(PREF_TOC_DETAILS_BOOKMARKS, PREF_SHOW_TOC)

                findViewById<ScrollView>(R.id.bookmarksFragmentPlaceHolder)?.visibility=View.GONE
                findViewById<ScrollView>(R.id.details_scrollview)?.visibility=View.GONE

                findViewById<ScrollView>(R.id.tocFragmentPlaceHolder)?.visibility=View.VISIBLE
                tocFragment?.onHiddenChanged(false)
            }
        }

        // apply writes the preference asynchronously; the in-memory value changes at once.
        editor.apply()
    }

    /**
     * The fragment tag lets MyReceiver find this dialog later and end its waiting mode.
     */
    fun showEditDialog(bookmarkID: Int, annotationType: String, cloudURLPath: String?) {
        val fragment = EditBookmarkDialog(bookmarkID, annotationType)
        fragment.show(supportFragmentManager, BOOKMARK_EDITOR_FRAGMENT_TAG)
    }

    /**
     * Adds "Location" to the shared result intent, so annotations gathered earlier go back to the
     * caller too.
     */
    fun returnLocationAndFinish(location: String) {
        resultIntent?.putExtra("Location", location)
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    /**
     * Created in onCreate. It gathers annotations from every edited bookmark and is put into
     * resultIntent again after each edit.
     */
    private var modifiedAnnotations : ArrayList<ReaderAnnotation>? = null

    override fun onFinishedEditBookmarkDialog(bookID: String?, bookmarkType: String?, highlightContent: String?, noteContent: String, startLocation: String?, endLocation: String?, vclock: VectorClock?) {
        // The database update runs on the background pool and is waited for, so the annotations
        // collected below carry the new note.
        ArkLeserApplication.cachedThreadPool.submit {
            LibraryDatabaseRoutines.updateBookmarkRecord(application, bookID.toString(), bookmarkType.toString(), highlightContent.toString(), noteContent.toString(), startLocation.toString(), endLocation.toString(), vclock ?: VectorClock())
        }.get()

        HLog.v(TAG, "Finished edit bookmark dialog")

        // Without both locations and the book id, the result is still RESULT_OK but carries no new
        // annotations.
        if (startLocation != null && endLocation != null && bookID != null) {
            modifiedAnnotations?.addAll(LibraryDatabaseRoutines.getAnnotationsToUpload(application, startLocation, endLocation, bookID, false, null))

            resultIntent?.putExtra(MODIFIED_ANNOTATIONS, modifiedAnnotations)
        }

        // Set after every edit, so leaving by any path returns RESULT_OK with the current
        // resultIntent.
        setResult(RESULT_OK, resultIntent)
    }

    /**
     * The dialog asks for this id to choose its cursor loader.
     */
    override fun getEditBookmarkDialogLoaderID(): Int = editBookmarkDialogLoaderID

    /**
     * A private store holding the tab choice and the "BooksAsWrittenText" flag.
     */
    private fun sharedPrefs() = getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE)

    /**
     * Each call returns a new editor, so a change is written only when that editor is applied.
     */
    private fun prefsEditor() = sharedPrefs().edit()

    /**
     * Called when the user hits the wishlist button. Currently does nothing.
     */
    fun wishListButtonClick(view: View) {
    }

    companion object {
        private const val TAG = "ARK.[DetailsActivity]"

        const val URI = "uri"
        const val PREF_TOC_DETAILS_BOOKMARKS = "showTocOrDetailsOrBookmarks"

        /**
         * The stored tab values: 0 is the table of contents, 1 is details and 2 is bookmarks (the
         * default).
         */
        const val PREF_SHOW_TOC = 0
        const val PREF_SHOW_DETAILS = 1
        const val PREF_SHOW_BOOKMARKS = 2

        /**
         * The tags let the fragments be found again after recreation; onResume,
         * onContextItemSelected and toggleBookmarksDetails use them.
         */
        private const val BOOKMARKS_TAB_FRAGMENT_TAG = "bookmarks_tab_fragment"
        private const val NAVIGATION_TAB_FRAGMENT_TAG = "navigation_tab_fragment"

        const val BOOK_TO_OPEN = "book_to_open"
        const val WE_ARE_CURRENTLY_READING = "we_are_currently_reading"
        const val SHOULD_HAVE_BEEN_FOR_RESULT = "should_have_been_for_result"
        const val NEWLY_DOWNLOADED_RECOMMENDATION = "newly_downloaded_recommendation"
        const val MODIFIED_ANNOTATIONS = "modifiedAnnotations"
        const val CLICK_TYPE = "clickType"

        const val PERSISTED_RECOMMENDATIONS = "persisted_recommendations"
        const val PERSISTED_EC_TRACKER = "persisted_ec_tracker"

        /**
         * Values for the CLICK_TYPE extra, mapped in handleIntent to tracked event types.
         */
        const val CLICK_TYPE_NOTHING = 0
        const val CLICK_TYPE_RECCLICK = 1
        const val CLICK_TYPE_SEARCHRESULTCLICK = 2

        /**
         * This will be sent by this activity if we're coming here to open a specific book
         */
        const val RESULT_CLICKED_OWNED_BOOK = 101

        /**
         * The local broadcast action that MyReceiver listens for.
         */
        const val ACTION_ANNOTATIONS_SYNC = "com.peldevo.reader.SyncAnnotations"

        const val EDIT_BOOKMARK_VIEW_CURSOR_LOADER = 1

        const val BOOKMARK_LIST_VIEW_CURSOR_LOADER = 0

        /**
         * The tag under which showEditDialog shows the editor and MyReceiver looks it up.
         */
        private const val BOOKMARK_EDITOR_FRAGMENT_TAG = "fragment_editbookmark"

        /* Language preferences */

        const val SELECT_LANGUAGE_REQUEST = 1

        const val LANGUAGES_STRING = "languages_string"
    }
}
