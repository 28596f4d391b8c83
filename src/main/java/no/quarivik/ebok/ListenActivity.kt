/*
 * Plays an audiobook through ListenService and lets the user save a streamed book to local storage
 * as an MP3 file while it plays. onCreate reads the BookRecord from the launching intent and fixes
 * any negative resume position. It then binds to the service with a copy of that intent; once the
 * service connects, the activity registers itself as the service's PlaylistPlayerActivity, and
 * setMediaPlayer attaches the service's player to the PlayerView. Saving a stream goes through a
 * permission check, a one-time size warning and NacsmUtility. DownloadEventReceiver is registered
 * between onResume and onPause; it tracks the download and finally switches the service to the
 * local file.
 */
package no.quarivik.ebok

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.IBinder
import android.os.storage.StorageManager
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.ActivityCompat
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.adobe.reader.ReaderMainActivity
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.perf.ktx.performance

import java.io.File
import java.io.IOException
import java.text.NumberFormat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.coroutines.CoroutineContext
import kotlin.math.max
import kotlin.math.min

import no.quarivik.ebok.bookshelves.BookRecord
import no.quarivik.ebok.customGuiComponents.CustomTimeBar
import no.quarivik.ebok.customGuiComponents.TextProgressBar
import no.quarivik.ebok.util.ArkSettingsKeys
import no.quarivik.ebok.util.HLog
import no.quarivik.ebok.util.LibraryDatabaseRoutines

/**
 * Activity that shows the player for one BookRecord; most of its lifecycle and menu methods defer
 * to the bound ListenService through binder.
 */
class ListenActivity : AppCompatActivity(), ListenService.PlaylistPlayerActivity, CoroutineScope {

    /**
     * Parent job of every coroutine this activity launches; onDestroy cancels it, which also ends
     * the database and server work started by updateAccessTimeAndSendUpdateEvent.
     */
    private val job: Job = Job()
    /**
     * Main plus job, so a bare launch runs on the main thread and stops when the activity is
     * destroyed.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * Set up in init to print whole numbers only, for the download percentages; for example 12.6
     * is printed as "13".
     */
    private val formatter = NumberFormat.getNumberInstance()
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var currentBook: BookRecord
    /**
     * Besides the cases named where it is checked, the "No" answer in the file size warning also
     * clears this flag.
     */
    private var streamIsDownloadingOrDownloadedAsLocalFile = false
    /**
     * Set to true only while downloadEventReceiver handles an unzipping, finished or failed event,
     * and set back to false before that handler returns.
     */
    var inDownloadComplete = false
    /**
     * True from onServiceConnected until destroyConnection unbinds; it keeps unbindService from
     * being called for a connection that is not bound.
     */
    private var isBound = false
    /**
     * Set in onServiceConnected and cleared by stopBoundService; every use goes through ?. because
     * it is null before the connection and after teardown.
     */
    private var binder: ListenServiceBinder? = null
    /**
     * True between onPause and the next onResume; other classes can read it but only this activity
     * sets it.
     */
    var isPaused = false
        private set

    init {
        formatter.maximumFractionDigits = 0
        formatter.isParseIntegerOnly = true
    }

    /**
     * Early exit leaves currentBook uninitialized, which is why setupStrings, the menu handler and
     * the receiver test isInitialized before using it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (BuildConfig.DEBUG)
            HLog.i(TAG, "...")
        firebaseAnalytics = Firebase.analytics
        FirebaseCrashlytics.getInstance().log("ListenActivity onCreate")

        // The hardware volume keys now change the music stream that the audiobook plays on.
        volumeControlStream = AudioManager.STREAM_MUSIC

        setContentView(R.layout.book_audio)

        // This dialog stays up until something calls dismissProgressDialog; onPause also removes
        // it.
        showConnectingDialog(getString(R.string.preparing_mediaplayer))

        val playbackControlView = findViewById<PlayerControlView>(R.id.exo_controller)
        if (playbackControlView != null) {
            playbackControlView.show()
            // A timeout of zero keeps the ExoPlayer controls from hiding themselves, so they stay
            // on screen for the whole session.
            playbackControlView.showTimeoutMs = 0
        }

        //  Get the passed Intent object and store the Bookrecord object as class data ...
        val intent = intent
        // Null when the extra is missing or cannot be read as a BookRecord; both cases fall into
        // the same error dialog below.
        val book: BookRecord?
        if (!intent.hasExtra(BOOK_RECORD)) {
            Log.e(TAG, "We received an intent with no book record object. Catastrophe!")
            FirebaseCrashlytics.getInstance().log("We received an intent with no book record object. Catastrophe!")
            book = null
        } else {
            book = intent.extras?.getParcelable(BOOK_RECORD)
        }
        // With no data URI or no book there is nothing to play; the activity finishes when the
        // user taps OK in the dialog.
        if (intent.data == null || book == null) {
            AlertDialog.Builder(this)
                .setMessage(R.string.audiobook_lacking_uri)
                .setTitle(R.string.app_name)
                .setIcon(R.drawable.ark_logo_small)
                .setNeutralButton(android.R.string.ok) { _, _ -> finish() }
                .create().show()
            return
        }
        // From here on currentBook is initialized for the rest of the activity's life.
        currentBook = book
        setupActionbar(book)

        // The type of playback comes from the file extension alone, without regard to case; for
        // example "Bok.NACSM" streams, while "bok.mp3" plays locally. The value goes into a
        // companion field that all instances share.
        streaming = book.fileName.lowercase().run {
            endsWith(".nacsm") || endsWith(".m3u") || endsWith(".m3u8")
        }

        // Each time ExoPlayer rewrites the position text, textWatcher moves the position labels so
        // they follow the scrubber.
        findViewById<TextView>(R.id.exo_position)?.addTextChangedListener(textWatcher)

        // Runs on the main thread through coroutineContext; it only checks connectivity, loads
        // artwork, logs, fixes the start position and binds, and never waits for the service.
        launch {
            HLog.v(TAG, "onCreate coroutine enter.")

            //  connectivity checking should be performed only if the MP3 file is streaming
            if (streaming) {
                //  TODO: should connectivity be monitored whenever "play" is clicked, instead?
                val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
                // No active network, or one that is not connected, counts as offline; the user
                // then gets both a dialog and an indefinite snackbar.
                val networkInfo: android.net.NetworkInfo? = connectivityManager.activeNetworkInfo
                if (networkInfo == null || !networkInfo.isConnected) {
                    withContext(Dispatchers.Main) {
                        AlertDialog.Builder(this@ListenActivity)
                            .setMessage(R.string.no_connection_cannot_stream_sound)
                            .setTitle(R.string.app_name)
                            .setIcon(R.drawable.ark_logo_small)
                            .setNeutralButton(android.R.string.ok, null)
                            .create().show()
                    }
                    showNoConnectionSnackbar()
                }
            }

            // A blank URL leaves the PlayerView's default artwork in place.
            val thumbnail = book.thumbnailUrl
            if (!thumbnail.isBlank()) {
                val uri = Uri.parse(if (thumbnail.startsWith('/')) "file://$thumbnail" else thumbnail)
                try {
                    // ImageDecoder exists from API 28 onward; older devices use the MediaStore
                    // call instead.
                    val bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        ImageDecoder.decodeBitmap(ImageDecoder.createSource(contentResolver, uri))
                    } else {
                        @Suppress("DEPRECATION") MediaStore.Images.Media.getBitmap(contentResolver, uri)
                    }
                    withContext(Dispatchers.Main) {
                        val playerView = findViewById<PlayerView>(R.id.player)
                        playerView.defaultArtwork = BitmapDrawable(resources, bitmap)
                    }
                } catch (e: IOException) { /* if errors occur, ignore them, don't disturb the user. */ }
            }

            val currentBookUri = currentBook.getBooksRowUri(this@ListenActivity)
            val eventSubtag = if (book.isSample) "openSample" else "openBook"
            // Stamps the book as just opened, both in the local database and, when the book has an
            // ISBN, on the server, with "openSample" or "openBook" as the tag.
            updateAccessTimeAndSendUpdateEvent(currentBookUri, listOf(eventSubtag))
            FirebaseCrashlytics.getInstance().setCustomKey("streaming", streaming)
            firebaseAnalytics.logEvent("audiobook_open", null)

            // One of four event names, picked by sample versus full book and streaming versus
            // local file; for example a full book that streams logs "audio_streaming".
            firebaseAnalytics.logEvent(if (book.isSample) {
                if (streaming) "audio_sample_streaming" else "audio_sample_local_playback"
            } else {
                if (streaming) "audio_streaming" else "audio_local_playback"
            }, null)

            // The service gets the same extras and data URI that started this activity, plus the
            // "action_play" action.
            val serviceIntent = Intent(this@ListenActivity, ListenService::class.java)
            serviceIntent.putExtras(intent)
            serviceIntent.data = intent.data
            serviceIntent.action = "action_play"

            //  In case the user is resuming an interrupted playing, pick up where the player left off
            if (serviceIntent.extras != null) {
                // A negative position means no usable resume point came with the intent, so the
                // value stored in the book params row under "current_page" is used instead.
                if (currentBook.currentPageAsDouble < 0) {
                    if (BuildConfig.DEBUG)
                        HLog.i(TAG, "book_record from serviceIntent had currentPageAsDouble below zero. Hard-retrieving book params ...")
                    val bookParamsUri = LibraryDatabaseRoutines.getBookParamsUriFromBookIdRef(this@ListenActivity, currentBook.dbRowID)
                    if (bookParamsUri != null)  {
                        val bookParams = LibraryDatabaseRoutines.uriToContentValues(contentResolver, bookParamsUri)
                        val storedPosition: Double? = bookParams.getAsDouble("current_page")
                        if (storedPosition != null) {
                            if (BuildConfig.DEBUG)
                                HLog.i(TAG, "Since it was below zeroc, we will use this: $storedPosition")
                            currentBook.currentPageAsDouble = storedPosition
                            // putExtra replaces the record in the service intent, so the service
                            // starts from the corrected position and not from the one copied out
                            // of the launching intent.
                            serviceIntent.putExtra(BOOK_RECORD, currentBook)
                        }
                    }
                }
                // If the database held no usable value either, playback starts at the beginning
                // rather than at a negative position.
                if (currentBook.currentPageAsDouble < 0) {
                    if (BuildConfig.DEBUG)
                        HLog.e(TAG, "Serious problem in ListenActivity.onCreate(). currentPageAsDouble still below zero. Setting it to zero ...")
                    FirebaseCrashlytics.getInstance().log("ListenActivity onCreate. currentPageAsDouble still below zero ...!")
                    currentBook.currentPageAsDouble = 0.0
                    serviceIntent.putExtra(BOOK_RECORD, currentBook)
                }
            }

            withContext(Dispatchers.Main) {
                if (BuildConfig.DEBUG)
                    HLog.i(TAG, "Now calling bindService ...")
                FirebaseCrashlytics.getInstance().log("$this onCreate calls bindService ...")
                // The trace covers only the bindService call; binding itself is asynchronous, and
                // the connection arrives later in serviceConnection.onServiceConnected.
                val trace = Firebase.performance.newTrace("bindService")
                trace.start()
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)
                trace.stop()
            }
            HLog.v(TAG, "onCreate coroutine exit.")
        }
        HLog.v(TAG, "onCreate exit.")
    }

    /**
     * Show book title and author name in the title bar.
     */
    private fun setupActionbar(book: BookRecord) {
        // The custom title bar layout is inflated with no parent; setCustomView below gives it its
        // layout parameters.
        val inflater = layoutInflater
        val v = inflater.inflate(R.layout.h_title_bar, null)

        // Wraps the title's width, fills the bar's height and centres it.
        val lp = ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER)
        supportActionBar?.run {
            setCustomView(v, lp)
            setBackgroundDrawable(ColorDrawable(ResourcesCompat.getColor(resources, R.color.Black, null)))
            setDisplayShowCustomEnabled(true)
            setDisplayShowTitleEnabled(false)
            setDisplayShowHomeEnabled(false)
            setDisplayHomeAsUpEnabled(true)
            setIcon(android.R.color.transparent)
            setHomeButtonEnabled(true)
        }

        // Null when the custom view has no such TextView; the title and the white back icon are
        // then left as they are.
        val actionbarTitleTextView = findViewById<TextView>(R.id.actionbar_textview)
        if (actionbarTitleTextView != null) {
            actionbarTitleTextView.text = book.title
            actionbarTitleTextView.setTextColor(ResourcesCompat.getColor(actionbarTitleTextView.resources, R.color.White, null))

            //  even overriding the color of the Back navigation button
            val toolbar: Toolbar? = actionbarTitleTextView.parent?.parent as? Toolbar
            val navigationIcon = toolbar?.navigationIcon
            navigationIcon?.colorFilter = PorterDuffColorFilter(
                Color.WHITE, PorterDuff.Mode.SRC_ATOP
            )
        }
    }

    /**
     * Inflate the menu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.audiobook_actionbar_menu, menu)
        return true
    }
    /**
     * Ties the result delivered to onActivityResult to the details screen opened from the menu.
     */
    private val BOOKDETAILS_ACTIVITY_REQUEST_CODE = 547
    /**
     * Handle action bar item clicks here. The action bar will automatically handle clicks on the
     * Home/Up button, so long as you specify a parent activity in AndroidManifest.xml.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returns true for the two items handled here and leaves every other item, including
        // Home/Up, to the superclass.
        return when (item.itemId) {
            R.id.book_details_icon -> {
                if (BuildConfig.DEBUG)
                    HLog.i(TAG, "Bookdetails menu button clicked. Calling startActivityForResult, with the currently playing book as the class parameter.")
                val bookDetails = Intent(this, BookDetailsActivity::class.java)
                if (this::currentBook.isInitialized) {
                    //  sync currentPage data in the BookRecord object to what SimpleExoPlayer most recently returned
                    val reference = findViewById<PlayerView>(R.id.player)?.player
                    reference?.let {
                        // Positions are sent in seconds; for example 83500 ms gives
                        // currentPageAsDouble 83.5, and currentPage gets the whole seconds that
                        // the integer division leaves.
                        currentBook.currentPage = reference.currentPosition / 1000
                        currentBook.currentPageAsDouble = reference.currentPosition / 1000.0
                    }
                    bookDetails.putExtra(BOOK_RECORD, currentBook)
                    bookDetails.putExtra("clickType", BookDetailsActivity.CLICK_TYPE_NOTHING)  //  default when clicking the "information" button
                    bookDetails.putExtra("we_are_currently_reading", currentBook.isbn)
                    // The details screen can send back a "Location" extra, which onActivityResult
                    // turns into a seek.
                    startActivityForResult(bookDetails, BOOKDETAILS_ACTIVITY_REQUEST_CODE, null)
                } else {
                    Log.e(TAG, "Current book is null, cannot open book details page!")
                }
                true
            }
            R.id.toggle_bookmark -> {
                if (BuildConfig.DEBUG)
                    HLog.i(TAG, "Calling ListenService.createAndSaveBookmark to add a bookmark in the audiobook repertoire ...")
                // With no bound service, or a service that has no instance yet, the tap does
                // nothing apart from returning true.
                binder?.let { binder ->
                    binder.listenService?.let {  listeningService ->
                        //  feedback for user, add a little animation ...
                        val iconCopy = item.icon
                        // The selected bookmark icon shows for 1.5 seconds and is then swapped
                        // back; the delay runs in the service's coroutine scope rather than this
                        // activity's.
                        item.setIcon(R.drawable.icon_bookmark_sel)
                        listeningService.launch(Dispatchers.Main) {
                            delay(1500)
                            item.icon = iconCopy
                        }
                        // The bookmark is taken at the player's current position in whole seconds.
                        listeningService.createAndSaveBookmark(listeningService.player.currentPosition / 1000)
                    }
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Only results from the details screen are handled; all other request codes go to the
     * superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == BOOKDETAILS_ACTIVITY_REQUEST_CODE) {
            // "Location" holds a number of seconds as a string; a missing extra or a non-numeric
            // value leaves the player where it is. For example "125" seeks to 125000 ms.
            data?.getStringExtra("Location")?.toLongOrNull()?.let { newLocationInSeconds ->
                if (BuildConfig.DEBUG)
                    HLog.i(TAG, "updateUiOnLocationChange $newLocationInSeconds")
                //  Move the player to the new position
                val reference = findViewById<PlayerView>(R.id.player)?.player
                reference?.let {
                    reference.seekTo(newLocationInSeconds * 1000)
                }
            }
        }
    }

    /**
     * Part of the PlaylistPlayerActivity contract; it does nothing once the activity is finishing
     * or destroyed.
     */
    override fun dismissProgressDialog() {
        if (!isDestroyed && !isFinishing) {
            // dismiss can throw IllegalArgumentException when the dialog's window is no longer
            // attached; that is logged and ignored.
            if (theProgressDialog?.isShowing == true) {
                try {
                    theProgressDialog?.dismiss()
                } catch (e: IllegalArgumentException) {
                    Log.w(TAG, "Ignoring an \"impossible\" IllegalArgumentException here.", e)
                }
            }
            // Clearing the reference makes the next showConnectingDialog build a new dialog rather
            // than reuse this one.
            theProgressDialog = null
        }
    }

    /**
     * Keeps a single progress dialog, held in a companion field that all instances share, and
     * shows the newest message in it.
     */
    override fun showConnectingDialog(message: String) {
        if (!isDestroyed && !isFinishing) {
            //  don't show the same message again
            val messageLabel = theProgressDialog?.findViewById<TextView>(android.R.id.message)
            // The text is compared with what the dialog's message view shows now, so asking again
            // for the same message does nothing.
            if (message != messageLabel?.text) {
                // An existing dialog only gets its message replaced; a new one is built with an
                // indeterminate ProgressBar as its view.
                if (theProgressDialog != null) {
                    theProgressDialog?.setMessage(message)
                } else {
                    theProgressDialog = AlertDialog.Builder(this)
                        .setMessage(message)
                        .setTitle(R.string.app_name)
                        .setIcon(ContextCompat.getDrawable(this, R.drawable.ark_logo_small))
                        .setView(ProgressBar(this))
                        .show()
                }
            }
        }
    }

    /** Defines callbacks for service binding, passed to bindService() */
    private val serviceConnection = object : ServiceConnection {
        // The cast holds only if ListenService hands back a ListenServiceBinder from its bind
        // call.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            if (BuildConfig.DEBUG)
                HLog.i(TAG, "onServiceConnected")
            //  We've bound to ListenService, cast the IBinder and get ListenServiceBinder instance
            binder = service as ListenServiceBinder
            isBound = true
            // Registers this activity with the service, which can then call back into it, for
            // example through setMediaPlayer and the dialog methods.
            binder?.setPlaylistPlayerActivity(this@ListenActivity)
            FirebaseCrashlytics.getInstance().log("onServiceConnected. binder is now $binder")
        }

        // The service ended without an unbind; the binder is dropped and the connection released
        // as well, so that isBound is false again.
        override fun onServiceDisconnected(arg0: ComponentName) {
            if (BuildConfig.DEBUG)
                HLog.i(TAG, "onServiceDisconnected")
            // stopBoundService has to come first, because it still uses binder before clearing it;
            // unbinding follows.
            stopBoundService()
            destroyConnection()
            FirebaseCrashlytics.getInstance().log("ListenService crash (?): $arg0")
            Log.e(TAG, "ALERT! ListenService crash (?): $arg0", Exception("ListenService crash (?): $arg0"))
        }
    }

    /**
     * Asks the service to stop and drops the binder, so later calls through binder become no-ops.
     */
    private fun stopBoundService() {
        binder?.stopService()
        binder = null
    }

    /**
     * Unbinds only when a binding is held, and then marks it released.
     */
    private fun destroyConnection() {
        if (isBound) {
            unbindService(serviceConnection)
            isBound = false
        }
    }

    /** Called every time the user touches the screen. */
    override fun onUserInteraction() {
        // A no-op until the service is connected.
        HLog.d(TAG, "onUserInteraction() invoked, calling the likewise named method in the ListenService.")
        binder?.listenService?.onUserInteraction()
    }

    /** Called when the user is about to leave this activity, for instance by clicking the Home button. */
    override fun onUserLeaveHint() {
        HLog.d(TAG, "onUserLeaveHint() invoked.")
        FirebaseCrashlytics.getInstance().log("onUserLeaveHint() invoked.")
    }

    override fun onBackPressed() {
        // Leaving the player restarts the task at ReaderMainActivity: NEW_TASK with CLEAR_TASK
        // removes the activities already in the task.
        val launchAcIntent = Intent(this, ReaderMainActivity::class.java)
        launchAcIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // Logged-out users get the "simply_finish" extra, which is then passed on to
        // ReaderMainActivity.
        if (!(application as ArkLeserApplication).serverAccess.isLoggedIn) {
            launchAcIntent.putExtra("simply_finish", true)
        }
        // Starts the parent stack that the manifest declares for ReaderMainActivity, with the main
        // intent on top.
        TaskStackBuilder.create(this).apply {
            addParentStack(ReaderMainActivity::class.java)
            addNextIntent(launchAcIntent)
            startActivities()
        }
        // super then finishes this activity as usual.
        super.onBackPressed()
    }

    /**
     * Records that the book was opened now, on the server and in the local books row, with the
     * same timestamp for both.
     */
    private fun updateAccessTimeAndSendUpdateEvent(bookURI: Uri, eventTag: List<String>) {
        val dateTimeOfCallAsMillis = System.currentTimeMillis()
        // Books without an ISBN are not reported to the server; the local update below happens in
        // any case.
        if (currentBook.isbn.isNotBlank()) {
            launch(Dispatchers.IO) {
                val serverAccess = (application as ArkLeserApplication).serverAccess
                serverAccess.sendBookAccessSannsynUpdate(currentBook.isbn, eventTag, dateTimeOfCallAsMillis, this@ListenActivity)
            }
        }
        val cv = ContentValues()
        // The stored value is one millisecond past the time sent to the server.
        cv.put("date_last_read", dateTimeOfCallAsMillis + 1)
        try {
            contentResolver.update(bookURI, cv, /* where */ null, /* selection arguments */ null)
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "Couldn't update time for last accessing audio book: " + e.localizedMessage)
        }
    }

    /**
     * Fills the author and title labels and shows or hides the download controls to match the type
     * of playback.
     */
    private fun setupStrings(streaming: Boolean) {

        if (this::currentBook.isInitialized) {
            findViewById<TextView>(R.id.audiobook_author_name)?.run {  text = currentBook.authorString ?: ""  }
            // The title is lowercased, cut at its last '.', and stripped of one leading '/'; for
            // example "/Min Bok.mp3" becomes "min bok". A title with no '.' keeps its full
            // lowercased text.
            val nameOfDownLoadedFile = currentBook.title.lowercase().run {
                substringBeforeLast('.').run {
                    substring(if (startsWith('/')) 1 else 0)
                }
            }
            findViewById<TextView>(R.id.audiobook_title).text = nameOfDownLoadedFile

            // When streaming, the stored download state is read back, so that a download started
            // from another screen still shows as running.
            if (streaming) {
                val bookParamsUri = LibraryDatabaseRoutines.getBookParamsUriFromBookIdRef(this, currentBook.dbRowID)
                val paramsCv = LibraryDatabaseRoutines.uriToContentValues(contentResolver, bookParamsUri)
                val isDownloading = paramsCv.getAsInteger("is_downloading")
                // Both running states show the progress bar; a missing is_downloading value is
                // null and matches neither.
                if (isDownloading == ArkSettingsKeys.DOWNLOAD_STATUS_DOWNLOADING || isDownloading == ArkSettingsKeys.DOWNLOAD_STATUS_UNZIPPING) {
                    if (BuildConfig.DEBUG)
                        HLog.i(TAG, "The stop button was clicked in some other activity context. We should disable the \"download this sound file\" button, adjust the layout, etc")
                    //  Only to be started after the layout has been made visible, so we know fetching the geometry will give us relevant data.
                    setLayoutToDownloading()
                }
            }
        }

        // A local file needs neither the download button nor the progress bar.
        if (!streaming) {
            if (BuildConfig.DEBUG)
                HLog.i(TAG, "When in local playing mode, there is 1) no use for the \"download as local file\" button, and 2) no use for the progress bar displaying fetch progress, so we remove them.")
            findViewById<ImageView>(R.id.downloadStreamToLocalFileButton)?.run { visibility = View.GONE }
            findViewById<TextProgressBar>(R.id.downloadingToFile)?.run { visibility = View.GONE }
        }
    }

    /**
     * Indefinite snackbar that stays up until dismissNoConnectionSnackbar runs, which onPause
     * does.
     */
    private var noConnectionSnackbar: Snackbar? = null

    /**
     * Safe to call when none is showing; the reference is cleared either way.
     */
    fun dismissNoConnectionSnackbar() {
        noConnectionSnackbar?.dismiss()
        noConnectionSnackbar = null
    }

    /**
     * Replaces the reference to any earlier snackbar without dismissing it.
     */
    fun showNoConnectionSnackbar() {
        noConnectionSnackbar = Snackbar.make(findViewById(R.id.player), R.string.no_network_access,
                Snackbar.LENGTH_INDEFINITE)
        noConnectionSnackbar?.show()
    }

    /**
     * Only onTextChanged does anything; the other two callbacks are required by TextWatcher and
     * left empty.
     */
    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable) { }
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            updateProgressTextsPositions()
        }
    }

    /**
     * The visible X position readings for position and duration depend on the actual "current playing position" visible in the scrub bar.
     */
    private fun updateProgressTextsPositions() {
        // Places the position labels at a horizontal offset worked out from the scrubber's width
        // and clamped to the parent's bounds.
        val positionTexts = findViewById<LinearLayout>(R.id.position_texts)
        val customTimeBar = findViewById<CustomTimeBar>(R.id.exo_progress)
        positionTexts.measure(0, 0)
        // The rightmost x the labels can take and still stay inside the parent.
        val maxX = (positionTexts.parent as ConstraintLayout).width - positionTexts.width
        val minScrubberTelltale = 0
        // For example, with a parent 1000 px wide, labels 200 px wide and a scrubber bar 500 px
        // wide, maxX is 800 and this is 500 + 10 - 100 = 410, so x becomes 410; the result never
        // goes below 0.
        val maxScrubberTelltale = customTimeBar.scrubberBar.width() + 10 - positionTexts.width / 2
        //  The calculated data will change depending on the actual up-to-date "current playing position" visible in the scrub bar.
        positionTexts.x = (max(minScrubberTelltale, min(maxScrubberTelltale, maxX))).toFloat()
    }

    /**
     * Formats milliseconds as H:MM:SS; hours are not zero-padded and have no upper limit.
     */
    private fun millisToClockRepresentation(p: Int): String {
        val totalSeconds = p / 1000
        val totalMinutes = totalSeconds / 60
        val totalHours = totalMinutes / 60

        // For example 3725000 ms gives 3725 s, 62 minutes and 1 hour, so 5 seconds and 2 minutes
        // remain, and the result is "1:02:05".
        val displaySeconds = totalSeconds - totalMinutes * 60
        val displayMinutes = totalMinutes - totalHours * 60
        return StringBuilder().run {
            append(totalHours)
            append(':')
            if (displayMinutes < 10) append('0')
            append(displayMinutes)
            append(':')
            if (displaySeconds < 10) append('0')
            append(displaySeconds)
        }.toString()
    }

    /**
     * Stores the current grant state on the enum entry and asks for the permission when it is
     * missing; the answer arrives in onRequestPermissionsResult.
     */
    private fun checkNeededPermissions(request: ArkSettingsKeys.PermissionRequests) {
        // The status is kept on the shared enum entry, so downloadStreamToLocalFile can read it
        // right after this call.
        request.permissionStatus = ContextCompat.checkSelfPermission(applicationContext, request.permissionString)

        if (request.permissionStatus != PackageManager.PERMISSION_GRANTED) {
            // The request code is the entry's ordinal.
            ActivityCompat.requestPermissions(this, listOf(
                request.permissionString).toTypedArray(), request.ordinal)
        }
    }

    /**
     * Each permission is matched to a PermissionRequests entry by the text after its last '.'; for
     * example "android.permission.WRITE_EXTERNAL_STORAGE" maps to WRITE_EXTERNAL_STORAGE.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        for ((index, result) in grantResults.withIndex()) {
            try {
                // valueOf throws IllegalArgumentException when no entry has that name; the catch
                // below skips the permission.
                ArkSettingsKeys.PermissionRequests.valueOf(permissions[index].substring(permissions[index].lastIndexOf('.') + 1)).permissionStatus =
                    grantResults[index]

                // A grant continues the download that downloadStreamToLocalFile stopped while it
                // waited for the answer.
                if (result == PackageManager.PERMISSION_GRANTED) {
                    downloadStreamToLocalFileActually()
                }
            } catch (e: StringIndexOutOfBoundsException) {
                Log.e(TAG, "This is supposed to be impossible: ${e.localizedMessage}. Permissions should all start with 'android.permission'!", e)
            } catch (e: IllegalArgumentException) {
                //  permissions without a matching PermissionRequests entry are ignored
            }
        }
    }

    /**
     * The stream we are currently listening to is a NaCSM file on the server.
     * Download it to local file system as an MP3 file.
     */
    fun downloadStreamToLocalFile(ignored: View) {
        // This flag is set by setLayoutToDownloading and cleared when a download fails. It keeps a
        // second tap from starting a second download.
        if (streamIsDownloadingOrDownloadedAsLocalFile)
            return

        // When the permission is missing this starts the request and returns at once; a later
        // grant resumes through onRequestPermissionsResult.
        checkNeededPermissions(ArkSettingsKeys.PermissionRequests.WRITE_EXTERNAL_STORAGE)
        if (ArkSettingsKeys.PermissionRequests.WRITE_EXTERNAL_STORAGE.permissionStatus != PackageManager.PERMISSION_GRANTED)
            return

        // Reached only when the permission was already granted.
        downloadStreamToLocalFileActually()
    }

    /**
     * Asks about file size first unless the user has already agreed once; after that the download
     * starts without a prompt.
     */
    private fun downloadStreamToLocalFileActually() {
        val viewerPreferences = getSharedPreferences("viewerPreferences", MODE_PRIVATE)
        // The preference is missing at first, so the warning shows by default.
        if (viewerPreferences.getBoolean("warn_about_file_size_on_audiobook_download", true)) {
            Log.e(TAG, "TODO (not an error, only Log.e to catch attention): option to display file size warning only once?")
            AlertDialog.Builder(this)
                .setMessage(R.string.download_warning__sound_files_are_big)
                .setTitle(R.string.download_book)
                .setIcon(R.drawable.ark_logo_small)
                .setNegativeButton(R.string.no) { _, _ -> streamIsDownloadingOrDownloadedAsLocalFile = false }
                .setPositiveButton(R.string.yes) { _, _ ->
                    viewerPreferences.edit().putBoolean("warn_about_file_size_on_audiobook_download", false).apply()
                    // Answering "Yes" turns off later warnings and switches the layout before the
                    // download starts; downloadMP3WithDownloadManager switches it again if the
                    // request goes through.
                    setLayoutToDownloading()
                    downloadMP3WithDownloadManager()
                }
                .create().show()
        } else {
            //  just go on without asking the user anything
            downloadMP3WithDownloadManager()
        }
    }

    /**
     * When a download has started, change the appearance of the view's contents to reflect the ongoing background activity.
     */
    private fun setLayoutToDownloading() {
        // Does nothing once the activity is finishing or destroyed, so late callbacks cannot
        // change a dead layout.
        if (!isDestroyed && !isFinishing) {
            if (BuildConfig.DEBUG)
                HLog.i(TAG, "Now disables the \"download this sound file\" button and align the \"audiobook title\" text view shape properly ...")

            // From here on a second tap on the download button returns early.
            streamIsDownloadingOrDownloadedAsLocalFile = true
            findViewById<ImageView>(R.id.downloadStreamToLocalFileButton)?.run { visibility = View.GONE }
            findViewById<TextProgressBar>(R.id.downloadingToFile)?.run {
                visibility = View.VISIBLE
                text = resources.getString(R.string.downloading)
                textColor = Color.WHITE
                textSize = 36f
                // The title and author labels are re-anchored to the progress bar that now stands
                // where the button was, since the button is GONE.
                ConstraintSet().run {
                    clone(parent as? ConstraintLayout)
                    connect(R.id.audiobook_title, ConstraintSet.RIGHT, R.id.downloadingToFile, ConstraintSet.LEFT, 0)
                    connect(R.id.audiobook_author_name, ConstraintSet.RIGHT, R.id.downloadingToFile, ConstraintSet.LEFT, 0)
                    applyTo(parent as? ConstraintLayout)
                }
            }
        }
    }

    /**
     * These four methods click the ExoPlayer control with the given id, so callers get the same
     * behaviour as a tap; a missing view makes them a no-op.
     */
    fun clickRewind() {
        findViewById<ImageView>(R.id.exo_rew)?.run {
            performClick()
        }
    }

    fun clickFfwd() {
        findViewById<ImageView>(R.id.exo_ffwd)?.run {
            performClick()
        }
    }

    fun clickPlay() {
        findViewById<ImageView>(R.id.exo_play)?.run {
            performClick()
        }
    }

    fun clickPause() {
        findViewById<ImageView>(R.id.exo_pause)?.run {
            performClick()
        }
    }

    /**
     * Receives progress, unzipping and completion events for downloads of the current book.
     */
    private val downloadEventReceiver = object : BroadcastReceiver() {
        // Shadows the activity's TAG, so this receiver's logs carry their own tag.
        val TAG = "ARK.[ListAcDownlReciev]"

        // Events arrive only between onResume and onPause, since that is when the receiver is
        // registered.
        override fun onReceive(context: Context, intent: Intent) {
            // Events without a Uri in the "uri" extra cannot be matched to a book and are dropped.
            val uriExtra: Any? = intent.extras?.get(URI)
            if (uriExtra !is Uri) {
                if (BuildConfig.DEBUG)
                    Log.e(TAG, "The URI extra is null, can't do anything useful with this event.")
                return
            }
            //  Astonishingly enough, ListenActivity sometimes catches events that have to do with other reader instances
            if (!this@ListenActivity::currentBook.isInitialized || uriExtra != currentBook.getBooksRowUri(context)) {
                if (BuildConfig.DEBUG) {
                    HLog.i(TAG, "ListenActivity received information about a download event for some other book - ignoring that.")
                }
                return
            }

            // Each action the receiver is registered for in onResume is handled here; the
            // erroneous-finish action falls into the else branch.
            when (intent.action) {
                "no.quarivik.ebok.download_progress_report" -> {
                    // Both sizes default to -1 when missing; the percentage further down is
                    // skipped until total_size is known.
                    val totalSize = intent.getIntExtra("total_size", -1)
                    val bytesSoFar = intent.getIntExtra("bytes_so_far", -1)
                    val downloadLocation = intent.getStringExtra("local_uri")

                    // On API 26 and later, when the target file already exists, free space is
                    // checked on that file's own volume; otherwise it is taken from the usable
                    // space of external storage.
                    val hasEnoughSpace: Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && downloadLocation != null && File(downloadLocation).exists()) {
                        val storageManager = application.getSystemService(Context.STORAGE_SERVICE) as StorageManager
                        val file = File(downloadLocation)
                        val uuid = storageManager.getUuidForPath(file)
                        // Free space has to exceed the bytes still to come; for example 50000000
                        // total with 20000000 received needs more than 30000000 bytes free.
                        storageManager.getAllocatableBytes(uuid) > totalSize - bytesSoFar
                    } else {
                        Environment.getExternalStorageDirectory().usableSpace > totalSize - bytesSoFar
                    }
                    // Running short of space cancels the download and ends handling of this event,
                    // whether or not an id came with it.
                    if (!hasEnoughSpace) {
                        // The DownloadManager id of the transfer; without it nothing is removed
                        // and no dialog appears.
                        val id = intent.getLongExtra("_id", -1)
                        if (id != -1L) {
                            val downloadManager =  getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                            // Removing the id cancels the transfer in DownloadManager.
                            downloadManager.remove(id)

                            val act = this@ListenActivity
                            val uriObject = uriExtra
                            AlertDialog.Builder(this@ListenActivity)
                                .setMessage(R.string.not_enough_free_space)
                                .setTitle(R.string.app_name)
                                .setIcon(R.drawable.ark_logo_small)
                                .setPositiveButton(android.R.string.ok) { _, _ ->
                                    val cv = LibraryDatabaseRoutines.uriToContentValues(act.contentResolver, uriObject as Uri)
                                    val fileName = cv.getAsString("file_name")
                                    // On OK the book's stored download status goes back to
                                    // available and the progress bar is hidden.
                                    LibraryDatabaseRoutines.setDownloadStatus(fileName, ArkSettingsKeys.DOWNLOAD_STATUS_AVAILABLE, act)
                                    findViewById<TextProgressBar>(R.id.downloadingToFile)?.run {
                                        visibility = View.GONE
                                    }
                                }
                                .create().show()
                        }
                        return
                    }

                    // Without a known total no percentage can be worked out, so the bar stays as
                    // it is.
                    if (totalSize == -1) {
                        //  totalSize can still be -1 (not yet known) for some initial calls, it seems.
                        return
                    }
                    // For example 250000 bytes of 1000000 shows "25 %".
                    val percent = formatter.format(bytesSoFar.toFloat() * 100 / totalSize) + " %"
                    findViewById<TextProgressBar>(R.id.downloadingToFile)?.run {
                        this.progress = bytesSoFar
                        this.text = percent
                        this.isIndeterminate = false
                        this.max = totalSize
                    }
                    if (BuildConfig.DEBUG) {
                        HLog.i(TAG, "View's progressbar set to $bytesSoFar .progress = " + findViewById<TextProgressBar>(R.id.downloadingToFile)?.progress)
                        HLog.i(TAG, "... and its max to " + findViewById<TextProgressBar>(R.id.downloadingToFile)?.max)
                        HLog.i(TAG, "... and its text to " + findViewById<TextProgressBar>(R.id.downloadingToFile)?.text)
                    }
                    // Sets the same text again after the debug logging.
                    findViewById<TextProgressBar>(R.id.downloadingToFile)?.run {
                        this.text = percent
                    }
                }
                "downloader_unzipping" -> {
                    // The bar turns indeterminate, since unzipping reports no byte counts.
                    inDownloadComplete = true
                    findViewById<TextProgressBar>(R.id.downloadingToFile)?.run {
                        this.isIndeterminate = true
                        this.text = resources.getString(R.string.unzipping)
                    }
                    inDownloadComplete = false
                }
                "download_completely_finished_successfully" -> {
                    // Playback now moves from the stream to the downloaded file at the same
                    // position.
                    inDownloadComplete = true
                    findViewById<TextProgressBar>(R.id.downloadingToFile)?.run {
                        visibility = View.GONE
                    }
                    // Full path of the new local file; without it the player cannot be switched,
                    // and the progress bar stays hidden.
                    val downloadedFileName = intent.getStringExtra("newly_downloaded_file")
                    if (downloadedFileName == null) {
                        Log.e(TAG, "Trying to restart player after downloading a file, but downloadedFileName is null!")
                        return
                    }
                    if (BuildConfig.DEBUG)
                        HLog.i(TAG, "Successfully downloaded $downloadedFileName. Starting a player ...")
                    // A finished download now plays locally, so setupStrings(false) hides the
                    // download button and the progress bar; the player goes on from the file.
                    setupStrings(false)
                    // streaming lives in the companion object, so from now on every onResume also
                    // calls setupStrings(false).
                    streaming = false
                    // Only the file's name, without its directory, goes into the record.
                    currentBook.fileName = File(downloadedFileName).name
                    // The current position in whole seconds goes into the record, so the service
                    // resumes the local file where the stream was.
                    binder?.listenService?.let { service ->
                        currentBook.currentPage = service.player.currentPosition / 1000
                        service.switchToLocalFile(Intent(this@ListenActivity, ListenService::class.java)
                            .setData(Uri.fromFile(File(downloadedFileName))).putExtra(BOOK_RECORD, currentBook))
                    }
                    // Sets a static flag on ReaderMainActivity when it next resumes.
                    ReaderMainActivity.loadUserFeedOnResume = true
                    inDownloadComplete = false
                }
                else -> {
                    // Reached for "download_completely_finished_erroneously" and for any other
                    // action that gets through the filter.
                    inDownloadComplete = true
                    // Notes whether the no-connection snackbar was up before the failure message,
                    // so it can be shown again afterwards.
                    val showNoConnection = noConnectionSnackbar?.isShownOrQueued
                    Snackbar.make(findViewById(R.id.player), R.string.download_failed,
                            Snackbar.LENGTH_LONG).show()
                    if (showNoConnection == true) {
                        showNoConnectionSnackbar()
                    }
                    inDownloadComplete = false
                }
            }
        }
    }



    /**
     * The receiver is registered before setupStrings runs, so a download already in progress keeps
     * updating the restored layout.
     */
    override fun onResume() {
        if (BuildConfig.DEBUG)
            HLog.i(TAG, "Registering this AudioBook activity instance as a download progress listener ...")
        super.onResume()
        isPaused = false

        // These four actions match the branches of downloadEventReceiver.
        val filter = IntentFilter("download_completely_finished_successfully")
        filter.addAction("download_completely_finished_erroneously")
        filter.addAction("no.quarivik.ebok.download_progress_report")
        filter.addAction("downloader_unzipping")
        registerReceiver(downloadEventReceiver, filter)

        // Uses the companion value, which may have switched to false after a finished download.
        setupStrings(streaming)
        if (BuildConfig.DEBUG) {
            HLog.i(TAG, "onResume has run its course.")
        }
    }

    /**
     * Undoes onResume's registration and saves the position, because the service may outlive the
     * screen.
     */
    override fun onPause() {
        if (BuildConfig.DEBUG)
            HLog.i(TAG, "Unregistering this AudioBook activity instance from registered download progress listeners ...")
        FirebaseCrashlytics.getInstance().log("ListenActivity.onPause() enter ...")
        isPaused = true
        try {
            // Unregistering a receiver that is not registered throws; the exception is logged and
            // ignored.
            unregisterReceiver(downloadEventReceiver)
        } catch (e: Exception) {
            Log.w(TAG, "Unable to unregister receiver", e)
        }
        dismissProgressDialog()
        dismissNoConnectionSnackbar()
        val view = findViewById<PlayerView>(R.id.player)
        // The position is saved in whole seconds locally and on the server; nothing is saved when
        // no player is attached or the service is not connected.
        if (view?.player != null) {
            binder?.listenService?.updatePositionToLocalDbAndServer(view.player!!.currentPosition / 1000)
        }
        super.onPause()
    }

    /**
     * Teardown order: stop the service, unbind, detach the player from the view, and cancel the
     * coroutines last.
     */
    override fun onDestroy() {
        if (BuildConfig.DEBUG)
            HLog.i(TAG, "onDestroy: this activity instance being destroyed.")
        FirebaseCrashlytics.getInstance().log("$this onDestroy enter ...")

        // binder is still needed here, so it is used before destroyConnection unbinds.
        stopBoundService()
        destroyConnection()
        // Detaching leaves the view holding no player after the activity is gone.
        findViewById<PlayerView>(R.id.player)?.setPlayer(null)
        super.onDestroy()
        // Cancelling job stops every coroutine launched in this activity's scope.
        job.cancel()
        if (BuildConfig.DEBUG)
            HLog.i(TAG, "onDestroy finito.")
        FirebaseCrashlytics.getInstance().log("$this onDestroy exit ...")
    }

    /**
     * Intent extra keys, Crashlytics key names and two fields that every instance of the activity
     * shares.
     */
    companion object {

        const val TAG = "ARK.[ListenActivity]"

        /**
         * Extra key under which download events carry the book row Uri that downloadEventReceiver
         * checks.
         */
        const val URI = "uri"
        internal const val PREVIOUSLY_READ_TO_IN_MILLIS = "previously_read_to_in_millis"
        const val BOOK_RECORD = "book_record"
        const val BOOKPARAMS_URI = "bookparams_uri"
        internal const val PLAY_AS_STREAM = "play_as_stream"
        internal const val PLAYLIST_OR_SOUNDFILE = "playlist_or_soundfile"
        const val THUMBNAIL_URL = "thumbnail_url"
        /**
         * One dialog for all instances; showConnectingDialog and dismissProgressDialog read and
         * write it.
         */
        private var theProgressDialog: android.app.AlertDialog? = null
        /**
         * Set in onCreate from the file extension and cleared once a download finishes; its value
         * carries over to other instances.
         */
        private var streaming = false

        const val CRASHLYTICS_KEY_BOOK_UID = "book_uid"
        const val CRASHLYTICS_KEY_SESSION_ID = "session_id"
        const val CRASHLYTICS_KEY_STREAMING = "streaming"
        const val CRASHLYTICS_KEY_WIFI_ENABLED = "wifi_enabled"
        const val CRASHLYTICS_KEY_ONLINE = "online"
        const val CRASHLYTICS_KEY_AUDIOBOOK_URL = "audiobook_url"
    }

    /**
     * Finds the book's row from its file path and hands the download to NacsmUtility, which
     * reports back through the notifiable below.
     */
    private fun downloadMP3WithDownloadManager() {
        // The absolute path of the book's file is the key used to find its row.
        val nacsmFilename = currentBook.asFile().absolutePath
        // With no matching row nothing is downloaded, and a general error is shown.
        val bookUri = LibraryDatabaseRoutines.getBookUriFromFilename(nacsmFilename, this)
        if (bookUri == null) {
            Snackbar.make(findViewById(R.id.player), R.string.general_error, Snackbar.LENGTH_LONG).show()
            return
        }
        val nacsmUtility = NacsmUtility(this, true, true, nacsmFilename, this, bookUri)
        // Callbacks that drive the progress bar and reset the layout when a download fails.
        val notifiable = object : DownloadFileNotifiable() {
            private var userClickedCancel = false
            // Stays -1 until setTotalSize runs; progress reports before then are ignored.
            private var totalSize = -1

            // Hides the progress bar in every case; only a failed download brings the button back
            // and clears the flag.
            override fun downloadCompleted(success: Boolean, url: String?, filename: String?) {
                findViewById<TextProgressBar>(R.id.downloadingToFile)?.run { visibility = View.GONE }
                // A failure re-anchors the labels to the button, reversing what
                // setLayoutToDownloading did.
                if (!success) {
                    //  offer the download button again
                    streamIsDownloadingOrDownloadedAsLocalFile = false
                    findViewById<ImageView>(R.id.downloadStreamToLocalFileButton)?.run {
                        visibility = View.VISIBLE
                        ConstraintSet().run {
                            clone(parent as? ConstraintLayout)
                            connect(R.id.audiobook_title, ConstraintSet.RIGHT, R.id.downloadStreamToLocalFileButton, ConstraintSet.LEFT, 0)
                            connect(R.id.audiobook_author_name, ConstraintSet.RIGHT, R.id.downloadStreamToLocalFileButton, ConstraintSet.LEFT, 0)
                            applyTo(parent as? ConstraintLayout)
                        }
                    }
                }
            }

            // For example 30 of 120 units shows "25 %"; progress is assumed to be in the same
            // units as totalSize.
            override fun progressReported(progress: Int) {
                if (totalSize != -1) {
                    findViewById<TextProgressBar>(R.id.downloadingToFile)?.run {
                        this.progress = progress
                        this.text = formatter.format(progress.toFloat() * 100 / totalSize) + " %"
                    }
                }
            }

            // Gives the bar its range and switches it from indeterminate to determinate.
            override fun setTotalSize(i: Int) {
                totalSize = i
                findViewById<TextProgressBar>(R.id.downloadingToFile)?.run {
                    this.isIndeterminate = false
                    this.max = i
                }
            }

            // Only records the cancel; no other callback here reads the flag.
            override fun userSimplyClickedCancel() {
                userClickedCancel = true
            }
        }
        FirebaseCrashlytics.getInstance().log("Calling for a download of this stream to a local file. Stream file: $nacsmFilename")
        // False means the request could not be made, and a general error is shown; true switches
        // the layout to downloading.
        if (!nacsmUtility.downloadNACSMFileWithDownloadManager(notifiable)) {
            val showNoConnection = noConnectionSnackbar?.isShownOrQueued
            Snackbar.make(findViewById(R.id.player), R.string.general_error, Snackbar.LENGTH_LONG).show()
            if (showNoConnection == true) {
                showNoConnectionSnackbar()
            }
        } else {
            // On the first "Yes" path the layout was already switched; calling again just sets the
            // same state.
            setLayoutToDownloading()
        }
    }

    /**
     * Receives the service's player; if the media source is already prepared, playback starts
     * before the player is attached to the view.
     */
    override fun setMediaPlayer(exoPlayer: SimpleExoPlayer) {
        //  start playing right away when the service already has its media source prepared
        val instanceOfService: ListenService? = binder?.listenService
        // If the service is missing or its source is not ready, the player is attached but not
        // started here.
        if (instanceOfService != null && instanceOfService.mediaSourceReady) {
            instanceOfService.startPlayer()
        }
        val view = findViewById<PlayerView>(R.id.player)
        // From here on the controls and the position TextWatcher follow this player.
        view.player = exoPlayer
    }
}
