/*
 * Runs one audiobook, from a local file or an HLS stream, through an ExoPlayer instance inside a
 * foreground Android service, and exposes it through a media session and a media notification.
 * onCreate builds the notification manager, the audio focus request, the media session and the
 * player. onBind then reads the book from the intent, builds the media source and prepares the
 * player at the saved position. Player callbacks arm and clear an inactivity sleep timer and a
 * one-hour notification removal timer, and they write the listening position to the local database
 * and the server. An optional companion ListenActivity receives dialogs and snackbars and finishes
 * when the service stops. Coroutines run on a job that onDestroy cancels, except the position
 * writes, which are launched NonCancellable.
 */
package no.quarivik.ebok

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcelable
import android.support.v4.media.session.MediaSessionCompat
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.os.HandlerCompat
import androidx.media.AudioAttributesCompat
import androidx.media.session.MediaButtonReceiver

import com.peldevo.provider.DLReaderDataCommon
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Renderer
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer
import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MediaSourceEventListener
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.upstream.DefaultAllocator
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.FileDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.perf.FirebasePerformance

import java.io.File
import java.io.IOException
import java.util.Date
import java.util.Locale
import java.util.Objects
import java.util.UUID

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import no.quarivik.ebok.arkvennaccess.BookPosition
import no.quarivik.ebok.arkvennaccess.ServerAccess
import no.quarivik.ebok.bookshelves.BookRecord
import no.quarivik.ebok.util.HLog
import no.quarivik.ebok.util.LibraryDatabaseRoutines
import no.quarivik.ebok.util.audiofocusawareplayer.AudioFocusAwarePlayer
import no.quarivik.ebok.util.audiofocusawareplayer.AudioFocusHelper
import no.quarivik.ebok.util.audiofocusawareplayer.AudioFocusRequestCompat

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The service is its own audio-focus player, ExoPlayer listener, media source event listener,
 * notification description adapter and coroutine scope, so callbacks from all of these arrive on
 * this one instance and share its fields.
 */
class ListenService : Service(), AudioFocusAwarePlayer, Player.Listener, MediaSourceEventListener,
    PlayerNotificationManager.MediaDescriptionAdapter, CoroutineScope {
    /**
     * Set from the intent's data string in handleIntent and read by createDataSource, so
     * handleIntent has to run first or the lateinit read throws.
     */
    private lateinit var fileOrStreamingUri: String
    /**
     * Start position in milliseconds, taken as currentPage seconds times 1000; for example,
     * currentPage 125 gives 125000, which preparePlayer passes to seekTo.
     */
    private var previouslyReadToInMillis: Long = 0

    /**
     * 60 × 60 × 1000 = 3,600,000 ms; setNotificationRemover waits this long after a pause before
     * removeNotificationControllerFunction runs.
     */
    private val notificationRemovalTimeout = 60L * 60L * 1000L // One hour

    var playerNotificationManager: PlayerNotificationManager? = null
    /**
     * True only while createPlayerNotificationManager is building; it makes re-entrant calls
     * return early and keeps the coroutine in onCreate polling.
     */
    private var creatingPlayerNotificationManager = false
    /**
     * setNotificationRemover wraps this in a fresh Runnable on each call, so the pending removal
     * is cancelled by its handler token, never by this reference.
     */
    private var notificationControllerRemover: () -> Unit = { removeNotificationControllerFunction() }
    /**
     * setLocks posts this on sleepHandler; it fires when the inactivity timeout passes with no
     * further call to setLocks or removeLocks.
     */
    private val audiobookStopper: () -> Unit = { stopAudiobookFunction() }
    private lateinit var audioFocusHelper: AudioFocusHelper
    /**
     * Built once and passed to both requestAudioFocus and abandonAudioFocus, so the request and
     * the abandon refer to the same object.
     */
    private lateinit var audioFocusRequestCompat: AudioFocusRequestCompat
    /**
     * True once createDataSource has built currentMediaSource; preparePlayer polls it while it is
     * false. switchToLocalFile clears it before rebuilding, and onUnbind and onDestroy set it so
     * that a polling loop ends.
     */
    var mediaSourceReady = false
    private lateinit var currentMediaSource: MediaSource
    /**
     * SimpleCache allows only one instance per cache folder, so createDataSource releases the
     * previous cache before it makes a new one on the same directory.
     */
    private var exoCache: SimpleCache? = null

    /**
     * Content URI of the book's row, built in handleIntent; it is the target of the date_last_read
     * update and the source of the bookmark reference ID.
     */
    private var bookTableDbUri: Uri? = null
    private var mediaSessionConnector: MediaSessionConnector? = null
    /**
     * Lets startPlayer run only once per service instance, so only one MediaSessionConnector is
     * created even when the source is rebuilt.
     */
    private var startCalled = false

    /**
     * Both handlers run on the main looper. Each tags its posts with its own token, so
     * removeCallbacksAndMessages(token) clears only that kind of timer.
     */
    private lateinit var sleepHandler: Handler
    private lateinit var notificationHandler: Handler

    companion object {
        const val TAG = "Acme.[ListenService]"
        private const val WLTAG = "Acme:ListenService"
        private const val MEDIA_ROOT_ID_TAG = "Acme:ListenService"

        /**
         * 100 × 1024 × 1024 = 104,857,600 bytes; this is the limit the least-recently-used evictor
         * holds the stream cache to.
         */
        private const val maxCacheSize = 100 * 1024 * 1024L // I.e., 100 megabytes.

        /**
         * These action strings are matched in onStartCommand; most of them are turned into clicks
         * on the companion activity's controls.
         */
        const val ACTION_PREVIOUS = "action_previous"
        const val ACTION_REWIND = "action_rewind"
        const val ACTION_PLAY = "action_play"
        const val ACTION_PAUSE = "action_pause"
        const val ACTION_FAST_FORWARD = "action_fast_foward"
        const val ACTION_STOP = "action_stop"
        const val ACTION_NEXT = "action_next"
        const val ACTION_MEDIA_BUTTON = Intent.ACTION_MEDIA_BUTTON

        const val NOTIFICATION_TITLE_PLAY = "Play"
        const val NOTIFICATION_TITLE_PAUSE = "Pause"

        // The notification ID number for this service's NotificationController:
        const val CONTROLLER_NOTIFICATION_ID = 2 // Cannot be 0!

        // Event tags sent along with the book position:
        const val TAG_OPEN_BOOK = "openBook"
        /**
         * The sample variants are chosen over the book variants whenever currentBook.isSample is
         * true. The close tags are sent from onDestroy, and the activate and inactivate tags from
         * onPlayWhenReadyChanged.
         */
        const val TAG_OPEN_SAMPLE = "openSample"
        const val TAG_CLOSE_BOOK = "closeBook"
        const val TAG_CLOSE_SAMPLE = "closeSample"
        const val TAG_ACTIVATE_BOOK = "activateBook"
        const val TAG_ACTIVATE_SAMPLE = "activateSample"
        const val TAG_INACTIVATE_BOOK = "inactivateBook"
        const val TAG_INACTIVATE_SAMPLE = "inactivateSample"

        /**
         * Tokens passed to HandlerCompat.postDelayed so that each kind of delayed task can be
         * removed on its own.
         */
        private const val NOTIFICATION_HANDLER_TOKEN = "notification_handler_token"
        private const val SLEEP_HANDLER_TOKEN = "sleep_handler_token"

        /**
         * These fields live in the companion object, so they are shared by every service instance
         * in the process; each call to handleIntent overwrites them.
         */
        var currentBook: BookRecord? = null // Not set by anything at start; only when the first audio book is played
        private var playingTitle: String? = null
        private var playingAuthor: String? = null
        /**
         * True when the book's file name ends in .nacsm, .m3u or .m3u8, compared
         * case-insensitively; networkLost shows its snackbar only while this is set.
         */
        private var streaming: Boolean = false

        var pausedProgrammatically = false

        /**
         * Scans the array in order and returns the "isbn" value of the first object that has that
         * key; for [{"title":"x"},{"isbn":"123"}] it returns "123". A null array, or an array with
         * no such key, gives null. Entries that fail to read or are not objects are skipped.
         */
        @JvmStatic
        fun lookForIsbnInMetadata(metadata: JSONArray?): String? {
            if (metadata == null) return null
            var i = 0
            val n = metadata.length()
            while (i < n) {
                try {
                    // The cast throws ClassCastException for entries that are not objects, such as
                    // strings or numbers; the catch below skips them.
                    val metaNode: JSONObject? = metadata.get(i) as JSONObject
                    if (metaNode!!.has("isbn")) {
                        return metaNode.optString("isbn")
                    }
                } catch (e: JSONException) {
                    // Skip entries that can't be read and go on with the next one.
                } catch (e: ClassCastException) {
                    // Skip entries that are not JSON objects and go on with the next one.
                }
                i++
            }
            return null
        }
    }

    /**
     * Set by the activity through setCompanionActivity and cleared in onDestroy. The service also
     * runs without it, which is why every UI call goes through a safe call.
     */
    private var companionActivity: ListenActivity? = null

    fun getCompanionActivity(): ListenActivity? = companionActivity

    fun setCompanionActivity(listenActivity: ListenActivity) {
        FirebaseCrashlytics.getInstance().log("$this: setting $listenActivity as companionActivity")
        companionActivity = listenActivity
    }

    /**
     * Pauses when the system reports that audio is becoming noisy, for example when headphones are
     * unplugged. Clearing playWhenReady then leads to onPlayWhenReadyChanged, which stops the
     * sleep timer and starts the notification removal timer.
     */
    private val noisyAudioBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY == intent.action) {
                player.playWhenReady = false
            }
        }
    }
    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, so
     * onDestroy checks this flag first.
     */
    private var noisyAudioBroadcastReceiverIsRegistered = false

    var networkCallbackListener: NetworkCallbackListener? = null
    lateinit var networkChangeReceiver: InnerNetworkChangeReceiver
    /**
     * onDestroy reads this flag to decide whether to unregister the network callback (API 24 and
     * up) or the broadcast receiver, and startDbUpdaterRoutine uses it as its loop condition.
     */
    var networkAlerterIsRegistered = false

    /**
     * The last intent passed to handleIntent; createCurrentContentIntent copies it into the
     * notification's content intent.
     */
    private var currentlyPlayingIntent: Intent? = null

    /**
     * Built once, on the first call to createCurrentContentIntent, and kept after that; later
     * calls only replace its extras.
     */
    private var currentContentIntent: Intent? = null

    /**
     * The snackbar that stopAudiobookFunction shows after an inactivity pause; onUserInteraction
     * dismisses it.
     */
    private var timeoutSnackbar : Snackbar? = null

    /**
     * The latest startId from onStartCommand, or -1 before any start.
     * stopSelfResult(startRequestId) stops the service only if no newer start request has arrived
     * since.
     */
    var startRequestId: Int = -1

    interface PlaylistPlayerActivity {
        fun setMediaPlayer(exoPlayer: SimpleExoPlayer)

        fun dismissProgressDialog()

        fun showConnectingDialog(message: String)
    }

    lateinit var mediaSession: MediaSessionCompat

    lateinit var player: SimpleExoPlayer

    /**
     * Lifecycle callback, called before onStartCommand() or onBind().
     *
     * Here we set up everything we can without having an activity (and without having a datasource).
     */
    override fun onCreate() {
        val onCreateTrace = FirebasePerformance.startTrace("onCreateListenService")
        FirebaseCrashlytics.getInstance().log("$this onCreate enter. Thread: " + Looper.myLooper())

        // Starting itself makes the service a started service as well as a bound one.
        // startForegroundService obliges it to call startForeground soon after, and
        // onNotificationPosted does this. The start intent has no action, so onStartCommand sends
        // it to the else branch.
        ContextCompat.startForegroundService(this, Intent(this, ListenService::class.java))

        sleepHandler = Handler(Looper.getMainLooper())
        notificationHandler = Handler(Looper.getMainLooper())

        if (playerNotificationManager != null) {
            FirebaseCrashlytics.getInstance().log("Would you believe it? onCreate() finds this already constructed playerNotificationManager: $playerNotificationManager!")
        }
        FirebaseCrashlytics.getInstance().log("Calling createPlayerNotificationManager() from onCreate() ...")
        // onBind calls this again; the guards inside return early once a manager exists.
        createPlayerNotificationManager()

        val noisyIntentFilter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        registerReceiver(noisyAudioBroadcastReceiver, noisyIntentFilter)
        noisyAudioBroadcastReceiverIsRegistered = true

        FirebaseCrashlytics.getInstance().log("$this onCreate − now create helpers, session and player (in a coroutine)")
        // The order matters: the focus helpers take this service as their listener, and the
        // session and the player must both exist before the coroutine below reads sessionToken and
        // calls setPlayer.
        createAudioFocusHelpers()
        createMediaSession()
        createPlayer()
        // Runs on the main thread because the scope's context is Dispatchers.Main. The manager was
        // already built synchronously above, so the loop usually exits at once; otherwise it polls
        // every 10 ms, with no upper limit.
        launch {
            if (creatingPlayerNotificationManager || playerNotificationManager == null) {
                FirebaseCrashlytics.getInstance().log("$this onCreate − about to setPlayer(), creatingThePlayerNotificationManager is $creatingPlayerNotificationManager and playerNotificationManager is $playerNotificationManager ...")
            }
            while (creatingPlayerNotificationManager || playerNotificationManager == null) {
                delay(10)
            }
            withContext(Dispatchers.Main) {
                FirebaseCrashlytics.getInstance().log("onCreate ${this@ListenService} /setPlayer enter")
                playerNotificationManager?.setPlayer(player)
                FirebaseCrashlytics.getInstance().log("onCreate ${this@ListenService} /setPlayer exit, about to set the media session token")
                playerNotificationManager?.setMediaSessionToken(mediaSession.sessionToken)
                // createMediaSession already activated the session; it is set active again here
                // after the token has been handed to the notification manager.
                mediaSession.isActive = true
                FirebaseCrashlytics.getInstance().log("onCreate ${this@ListenService} Back from setting the media session token")
            }
            // Runs only after the notification manager has the player and the session token.
            launchOnCreate(this@ListenService, Ref.ObjectRef())
        }

        FirebaseCrashlytics.getInstance().log("$this onCreate exit")
        onCreateTrace.stop()
    }

    override fun onRebind(intent: Intent?) {
        super.onRebind(intent)
        FirebaseCrashlytics.getInstance().log("$this onRebind. Does nothing but call super.")
    }

    /**
     * Does nothing if a manager exists or one is being built. Otherwise it builds one with this
     * service as the description adapter, plus a custom stop action and a listener that moves the
     * service into and out of the foreground.
     */
    private fun createPlayerNotificationManager() {
        FirebaseCrashlytics.getInstance().log("$this: createPlayerNotificationManager enter.")
        if (creatingPlayerNotificationManager) {
            FirebaseCrashlytics.getInstance().log("$this: createPlayerNotificationManager exit - already in creating process")
            return
        }
        if (playerNotificationManager != null) {
            FirebaseCrashlytics.getInstance().log(
                    "$this: createPlayerNotificationManager: it already existed (${Integer.toHexString(playerNotificationManager?.hashCode() ?: 0)}), so not creating anew."
                )
            return
        }
        creatingPlayerNotificationManager = true
        // Frame 1 of a new exception's stack trace is the caller of this method, which is logged
        // to show which path asked for the manager.
        val stackTraceString = Exception("createPlayerNotificationManager").stackTrace[1].toString()
        FirebaseCrashlytics.getInstance().log("$this: createPlayerNotificationManager is called from $stackTraceString ...")
        // Adds one custom action, "arkCustomStopAction", which shows the stop icon in the
        // notification.
        val customActionReceiver = object : PlayerNotificationManager.CustomActionReceiver {
            override fun getCustomActions(player: Player): MutableList<String> =
                    mutableListOf("arkCustomStopAction")

            override fun createCustomActions(
                context: Context,
                instanceId: Int
            ): MutableMap<String, NotificationCompat.Action> {
                // FLAG_IMMUTABLE is added from API 23 and FLAG_CANCEL_CURRENT always, so an
                // earlier PendingIntent with request code 123 is replaced. On API 30 the flags are
                // IMMUTABLE|CANCEL_CURRENT; on API 22 they are only CANCEL_CURRENT.
                var stopPendingIntentFlags = 0
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    stopPendingIntentFlags = PendingIntent.FLAG_IMMUTABLE
                }
                stopPendingIntentFlags = (stopPendingIntentFlags or PendingIntent.FLAG_CANCEL_CURRENT)
                return mutableMapOf(
                    "arkCustomStopAction" to
                            NotificationCompat.Action(
                                R.drawable.exo_icon_stop,
                                "Stop",
                                PendingIntent.getBroadcast(
                                    context,
                                    123,
                                    Intent("arkCustomStopAction").setPackage(context.packageName),
                                    stopPendingIntentFlags
                                )
                            )
                )
            }

            // The stop action only finishes the companion activity; it does not touch the player
            // here.
            override fun onCustomAction(player: Player, action: String, intent: Intent) {
                if (action == "arkCustomStopAction") {
                    companionActivity?.finish()
                }
            }
        }
        val notificationListener = object : PlayerNotificationManager.NotificationListener {
            override fun onNotificationCancelled(
                notificationId: Int,
                dismissedByUser: Boolean
            ) {
                FirebaseCrashlytics.getInstance().log("onNotificationCancelled calling stopForeground($dismissedByUser) for notification ID $notificationId, where $dismissedByUser refers to 'removeNotification'. dismissedByUser is given as $dismissedByUser")
                // The notification is removed from the foreground only when the user dismissed it;
                // otherwise it stays while the service leaves the foreground.
                stopForeground(dismissedByUser)
            }

            override fun onNotificationPosted(
                notificationId: Int,
                notification: Notification,
                ongoing: Boolean
            ) {
                val actions = notification.actions
                val logLine = "notification ID $notificationId, notification: $notification, ongoing: $ongoing"
                // From API 29 the media-playback foreground service type is passed; older versions
                // use the overload without a type.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    FirebaseCrashlytics.getInstance().log("${this@ListenService} onNotificationPosted calling startForeground w/mediatype ($logLine)")
                    startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
                } else {
                    FirebaseCrashlytics.getInstance().log("${this@ListenService} onNotificationPosted calling startForeground ($logLine)")
                    startForeground(notificationId, notification)
                }
            }
        }
        playerNotificationManager = PlayerNotificationManager
            .Builder(this, CONTROLLER_NOTIFICATION_ID, getString(R.string.audiobook_notification_channel_id))
            .setMediaDescriptionAdapter(this)
            .setNotificationListener(notificationListener)
            .setCustomActionReceiver(customActionReceiver)
            .setSmallIconResourceId(R.drawable.ark_logo_notification_widget)
            .build()
            .apply {
                // A non-colorized notification with public visibility, so its controls also show
                // on the lock screen.
                setColorized(false)
                setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            }
        val managerUnwrapped = playerNotificationManager
        val hexHash = managerUnwrapped?.let { Integer.toHexString(it.hashCode()) }
        FirebaseCrashlytics.getInstance().log("$this: createPlayerNotificationManager exit − playerNotificationManager created: $hexHash")
        creatingPlayerNotificationManager = false
    }

    /**
     * The audio is tagged as media usage with speech content. The request asks for AUDIOFOCUS_GAIN
     * and says the player pauses instead of ducking. Focus changes go through the helper's
     * listener, which calls this service's play, pause and setVolume.
     */
    private fun createAudioFocusHelpers() {
        val audioAttributes = AudioAttributesCompat.Builder()
            .setUsage(AudioAttributesCompat.USAGE_MEDIA)
            .setContentType(AudioAttributesCompat.CONTENT_TYPE_SPEECH)
            .build()
        val audioManager: Any? = getSystemService(Context.AUDIO_SERVICE)
        if (audioManager != null) {
            audioFocusHelper = AudioFocusHelper(audioManager as AudioManager)
        }
        val audioFocusRequestCompatBuilder = AudioFocusRequestCompat.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(audioAttributes).setWillPauseWhenDucked(true)
            .setOnAudioFocusChangeListener(audioFocusHelper.getListenerForPlayer(this))
        // Delayed focus gain exists only on API 26 and up, so older versions leave it out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequestCompatBuilder.setAcceptsDelayedFocusGain(true)
        }
        audioFocusRequestCompat = audioFocusRequestCompatBuilder.build()
    }

    /**
     * The renderer factory returns only a MediaCodecAudioRenderer, so any video or text tracks are
     * not rendered. The load control buffers at least 300,000 ms (five minutes) and at most
     * 600,000 ms (ten minutes), and keeps 30 seconds behind the playhead, counted from a keyframe.
     * The target buffer size is left unset so the default sizing applies, and buffering can stop
     * at the byte target even below the minimum duration.
     */
    private fun createPlayer() {
        val trackSelectionFactory: ExoTrackSelection.Factory = AdaptiveTrackSelection.Factory()
        val trackSelector = DefaultTrackSelector(applicationContext, trackSelectionFactory)
        val allocator = DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE)
        val defaultLoadControl = DefaultLoadControl.Builder()
            .setAllocator(allocator)
            .setBufferDurationsMs(
                300000,
                600000,
                DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS,
                DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS
            )
            .setBackBuffer(30000, true)
            .setTargetBufferBytes(C.LENGTH_UNSET)
            .setPrioritizeTimeOverSizeThresholds(false)
            .build()
        val renderersFactory = RenderersFactory { eventHandler, _, audioRendererEventListener, _, _ ->
            arrayOf<Renderer>(
                MediaCodecAudioRenderer(
                    this,
                    MediaCodecSelector.DEFAULT,
                    eventHandler,
                    audioRendererEventListener
                )
            )
        }
        // Rewind and fast-forward move 30 seconds. WAKE_MODE_NETWORK keeps a wake lock and a Wi-Fi
        // lock while playing, so streaming continues with the screen off.
        player = SimpleExoPlayer.Builder(this, renderersFactory)
            .setTrackSelector(trackSelector)
            .setLoadControl(defaultLoadControl)
            .setBandwidthMeter(DefaultBandwidthMeter.Builder(applicationContext).build())
            .setSeekBackIncrementMs(30000L)
            .setSeekForwardIncrementMs(30000L)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()
        player.addListener(this)
    }

    private fun createDataSource() {
        val dataSourceFactory = DefaultHttpDataSource.Factory()
        // Redirects between http and https are followed, and transfers are reported to a new
        // bandwidth meter.
        dataSourceFactory.setUserAgent(ArkLeserApplication.USER_AGENT + " ExoPlayerLib/2.15.1")
            .setTransferListener(DefaultBandwidthMeter.Builder(applicationContext).build())
            .setAllowCrossProtocolRedirects(true)

        FirebaseCrashlytics.getInstance().log("$this: createDataSource calling release on the exoCache instance ...")
        exoCache?.release()

        FirebaseCrashlytics.getInstance().log("$this:                  ... and re-creating it as a new object ...")
        val cache = SimpleCache(
            File(cacheDir, "exocache/"),
            LeastRecentlyUsedCacheEvictor(maxCacheSize),
            ExoDatabaseProvider(this)
        )
        val cacheDataSourceFactory = CacheDataSource.Factory().setCache(cache)
            .setUpstreamDataSourceFactory(dataSourceFactory)
        exoCache = cache
        // The callback only logs, and it returns false so that the message still goes on to normal
        // handling; media source events reach this service on the main thread.
        val mediaSourceEventHandler = Handler(Looper.getMainLooper(), Handler.Callback { msg ->
            FirebaseCrashlytics.getInstance().log("$this: MediaSourceEventHandler: we just received (and simply pass on) this messgage: $msg")
            false
        })
        val urlToPlay = fileOrStreamingUri.lowercase(Locale.ROOT)
        val uri = Uri.parse(fileOrStreamingUri)
        if (urlToPlay.startsWith("http")) {
            currentMediaSource = HlsMediaSource.Factory(cacheDataSourceFactory).setAllowChunklessPreparation(true)
                .createMediaSource(MediaItem.fromUri(uri))
            currentMediaSource.addEventListener(mediaSourceEventHandler, this)
        } else {
            currentMediaSource = ProgressiveMediaSource.Factory(FileDataSource.Factory())
                .createMediaSource(MediaItem.fromUri(uri))
            currentMediaSource.addEventListener(mediaSourceEventHandler, this)
        }
        mediaSourceReady = true // Means again that we're not waiting for a call here before now
        FirebaseCrashlytics.getInstance().log("$this: createDataSource exit")
    }

    /**
     * Part of onCreate().
     */
    private fun createMediaSession() {
        // The ComponentName is the media button receiver component, here this service class, so
        // media button intents arrive in onStartCommand as ACTION_MEDIA_BUTTON.
        mediaSession =
                MediaSessionCompat(
                    applicationContext,
                    "Acme ebok audiobook playback session tag",
                    ComponentName(applicationContext, javaClass),
                    null
                )
        mediaSession.isActive = true
    }

    /**
     * Lifecycle callback, called after onCreate().
     */
    override fun onBind(intent: Intent): IBinder? {
        // The order is: ensure the notification manager, read the book from the intent, request
        // focus, build the source, then prepare. handleIntent must come before createDataSource
        // because it sets fileOrStreamingUri.
        FirebaseCrashlytics.getInstance().log("$this: onBind enter. Calling createPlayerNotificationManager() ... Thread: " + Looper.myLooper())

        createPlayerNotificationManager()

        handleIntent(intent)

        // Acquire audio focus:
        val couldHaveFocus = requestAudioFocus()
        // A refused focus request is only logged; the player is still prepared.
        if (!couldHaveFocus) {
            val msg = "$this: onBind couldn't have the audio focus ..."
            FirebaseCrashlytics.getInstance().log(msg)
            Log.w(TAG, "COULDN'T HAVE THE AUDIO FOCUS!")
        }

        val logMsg = "$this onBind calling createDataSource()"
        FirebaseCrashlytics.getInstance().log(logMsg)
        createDataSource()
        FirebaseCrashlytics.getInstance().log("$this onBind returned from createDataSource()")
        preparePlayer()
        FirebaseCrashlytics.getInstance().log("$this onBind exit")
        return ListenServiceBinder(this)
    }

    /**
     * Sets the source with resetPosition true, prepares it, seeks to the saved position and
     * creates the session connector once. When the source is not ready, a coroutine polls every 10
     * ms at most 9,999 times, about 100 seconds, and then goes on whether or not the flag was set.
     * That path also reattaches the player and the session token to the notification manager.
     */
    internal fun preparePlayer() {
        if (!mediaSourceReady) {
            // If mediaSourceReady is not set to true in 100 seconds, we're getting out of here ...!
            launch {
                var counter = 0
                while (!mediaSourceReady && ++counter < 10000) {
                    delay(10)
                }
                withContext(Dispatchers.Main) {
                    val logMsg = "${this@ListenService} /preparePlayer enter"
                    FirebaseCrashlytics.getInstance().log(logMsg)
                    player.setMediaSource(currentMediaSource, true)
                    player.prepare()
                    player.seekTo(previouslyReadToInMillis)
                    if (!startCalled) {
                        startPlayer()
                    }

                    val logMsg2 = "$this calling playerNotificationManager.setPlayer(player) in preparePlayer after waiting for mediaSourceReady"
                    FirebaseCrashlytics.getInstance().log(logMsg2)
                    playerNotificationManager?.setPlayer(player)
                    val logMsg1 = "$this calling playerNotificationManager.setMediaSessionToken(mediaSession.sessionToken) in preparePlayer after waiting for mediaSourceReady"
                    FirebaseCrashlytics.getInstance().log(logMsg1)
                    playerNotificationManager?.setMediaSessionToken(mediaSession.sessionToken)
                }
            }
        } else {
            player.setMediaSource(currentMediaSource, true)
            player.prepare()
            player.seekTo(previouslyReadToInMillis)
            if (!startCalled) {
                startPlayer()
            }
        }
    }

    /**
     * Lifecycle callback.
     */
    override fun onUnbind(intent: Intent): Boolean {
        FirebaseCrashlytics.getInstance().log("$this onUnbind enter. Thread: " + Looper.myLooper())
        mediaSourceReady = true
        releaseMediaSessionObject()
        return super.onUnbind(intent)
    }

    /**
     * Called from onBind() and switchToLocalFile().
     */
    private fun handleIntent(intent: Intent) {
        // Needs a "book_record" extra and a data string; if either is missing, the !! or
        // requireNonNull throws. For a file named "Book.M3U8", the lowercase check makes streaming
        // true.
        currentBook = intent.getParcelableExtra("book_record")

        streaming = currentBook!!.fileName.lowercase(Locale.ROOT).endsWith(".nacsm") ||
                currentBook!!.fileName.lowercase(Locale.ROOT).endsWith(".m3u") ||
                currentBook!!.fileName.lowercase(Locale.ROOT).endsWith(".m3u8")
        fileOrStreamingUri = Objects.requireNonNull(
                intent.dataString,
                "Cannot start a streaming playback when intent.dataString is null."
        )
        // Appends dbRowID to the Books content URI; for example, row 42 gives a URI ending in /42.
        bookTableDbUri = ContentUris.withAppendedId(DLReaderDataCommon.Books.getContentURI(baseContext), currentBook!!.dbRowID)
        FirebaseCrashlytics.getInstance().setCustomKey("streaming", streaming)
        FirebaseCrashlytics.getInstance().setCustomKey("book_uid", currentBook!!.enklID)
        intent.dataString?.let { FirebaseCrashlytics.getInstance().setCustomKey("audiobook_url", it) }

        // currentPage holds seconds here, so 125 becomes 125,000 ms.
        previouslyReadToInMillis = 1000L * currentBook!!.currentPage

        playingTitle = currentBook!!.title
        playingAuthor = currentBook!!.authorString

        currentlyPlayingIntent = intent
    }

    /**
     * Lifecycle callback.
     */
    override fun onDestroy() {
        super.onDestroy()

        FirebaseCrashlytics.getInstance().log("$this onDestroy enter (will also call stopForeground and stopSelf). Thread: " + Looper.myLooper())

        // Cancelling the job stops the update loop, any polling preparePlayer coroutine and the
        // cancellable IO work; the NonCancellable position writes below still run.
        job.cancel()

        // Reset the Crashlytics custom keys set in handleIntent():
        FirebaseCrashlytics.getInstance().setCustomKey("streaming", "")
        FirebaseCrashlytics.getInstance().setCustomKey("audiobook_url", "")
        FirebaseCrashlytics.getInstance().setCustomKey("book_uid", "")

        // The close event has to be sent before releaseExoPlayer, because it reads
        // player.currentPosition. Integer division turns 125,400 ms into 125 seconds.
        val bookFeature = if (currentBook?.isSample == true) TAG_CLOSE_SAMPLE else TAG_CLOSE_BOOK
        updatePositionToLocalDbAndServer(player.currentPosition / 1000, bookFeature,
            System.currentTimeMillis())

        // Removes the notification as the service leaves the foreground; stopSelfResult then
        // succeeds only if startRequestId is still the latest start.
        stopForeground(true)
        if (!stopSelfResult(startRequestId)) {
            Log.w(TAG, "$this.onDestroy() had difficulties stopping the service using startRequestId $startRequestId...!")
            FirebaseCrashlytics.getInstance().log("$this.onDestroy() had difficulties stopping the service using startRequestId $startRequestId ...!")
        }
        companionActivity?.finish()
        mediaSourceReady = true // Means again that we're not waiting for a call here before now
        if (noisyAudioBroadcastReceiverIsRegistered) {
            unregisterReceiver(noisyAudioBroadcastReceiver)
            noisyAudioBroadcastReceiverIsRegistered = false
        }
        // The network alerter is unregistered the same way it was set up: through a
        // ConnectivityManager callback on API 24 and up, and through the broadcast receiver below
        // that.
        if (networkAlerterIsRegistered) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                networkCallbackListener?.listenService = null
                networkCallbackListener?.let {
                    val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
                    connectivityManager.unregisterNetworkCallback(it)
                }
                networkCallbackListener = null
                networkAlerterIsRegistered = false
            } else {
                unregisterReceiver(networkChangeReceiver)
                networkAlerterIsRegistered = false
            }
        }
        // The session is released first, which also abandons focus. Then the player and its cache
        // are released and the sleep timer is cleared.
        releaseMediaSessionObject()
        releaseExoPlayer()
        removeLocks()
        companionActivity = null
    }

    private fun requestAudioFocus(): Boolean =
            audioFocusHelper.requestAudioFocus(audioFocusRequestCompat)

    private fun abandonAudioFocus() =
            audioFocusHelper.abandonAudioFocus(audioFocusRequestCompat)

    private fun releaseMediaSessionObject() {
        abandonAudioFocus()
        mediaSession.release()
    }

    /**
     * The player is detached from the notification manager before it is released. An
     * IllegalArgumentException from release is only logged.
     */
    private fun releaseExoPlayer() {
        exoCache?.release()
        exoCache = null
        playerNotificationManager?.setPlayer(null)
        try {
            player.release()
        } catch (e: IllegalArgumentException) {
            FirebaseCrashlytics.getInstance().log("$this: ListenService.releaseExoPlayer() caught an IllegalArgumentException when calling player.release() !")
        }
    }

    /**
     * When playing, the sleep timer is armed and the notification removal timer is cancelled. When
     * paused, the sleep timer is cleared and the removal timer is armed for one hour. Every change
     * writes the position locally. Resuming sends only the activate event; pausing sends the
     * inactivate event with the position to the server. Both events are skipped while the position
     * is 0.
     */
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, @Player.PlayWhenReadyChangeReason reason: Int) {
        FirebaseCrashlytics.getInstance().log("$this: onPlayWhenReadyChanged. playWhenReady: $playWhenReady, reason: $reason")
        if (playWhenReady) {
            setLocks()
        } else {
            removeLocks()
        }
        if (playWhenReady) {
            // If it's becoming paused, the notification controller removal timer should start; otherwise not:
            removeNotificationRemover()
        } else {
            setNotificationRemover()
        }
        updatePositionToLocalDb(player.currentPosition / 1000)
        if (playWhenReady) {
            val bookFeature = if (currentBook?.isSample == true) TAG_ACTIVATE_SAMPLE else TAG_ACTIVATE_BOOK
            if (player.currentPosition > 0) { sendUpdateEvent(listOf(bookFeature)) }
        } else {
            val bookFeature = if (currentBook?.isSample == true) TAG_INACTIVATE_SAMPLE else TAG_INACTIVATE_BOOK
            if (player.currentPosition > 0) { updatePositionToLocalDbAndServer(player.currentPosition / 1000, bookFeature) }

        }
    }

    override fun onPlaybackStateChanged(@Player.State playbackState: Int) {
        FirebaseCrashlytics.getInstance().log("$this: onPlaybackStateChanged. playbackState: $playbackState, player.playbackState: ${player.playbackState}")
        // IDLE and ENDED both pause and try to stop the service with the latest start ID; a
        // service that still has bound clients keeps running until they unbind.
        when (playbackState) {
            Player.STATE_IDLE -> {
                companionActivity?.dismissProgressDialog()
                stop()
                if (!stopSelfResult(startRequestId)) {
                    Log.w(TAG, "$this.onPlaybackStateChanged(STATE_IDLE) had difficulties stopping the service with startRequestId $startRequestId ...!")
                    FirebaseCrashlytics.getInstance().log("$this.onPlaybackStateChanged(STATE_IDLE) had difficulties stopping the service with startRequestId $startRequestId ...!")

                }
            }
            Player.STATE_BUFFERING -> {
                // The buffering dialog is shown only to an activity that exists and is not
                // finishing; the READY case mirrors this by dismissing it.
                if (companionActivity != null && !companionActivity!!.isFinishing) {
                    companionActivity?.showConnectingDialog(getString(R.string.audiobook_buffering))
                }
            }
            Player.STATE_READY -> {
                if (companionActivity != null && !companionActivity!!.isFinishing) {
                    companionActivity?.dismissProgressDialog()
                }
            }
            Player.STATE_ENDED -> {
                companionActivity?.dismissProgressDialog()
                stop()
                if (!stopSelfResult(startRequestId)) {
                    Log.w(TAG, "$this.onPlaybackStateChanged(STATE_ENDED) had difficulties stopping the service using startRequestId $startRequestId...!")
                    FirebaseCrashlytics.getInstance().log("$this.onPlaybackStateChanged(STATE_ENDED) had difficulties stopping the service using startRequestId $startRequestId ...!")
                }
            }
        }
    }

    /**
     * Without a companion activity, or without its player view, the error is not shown to anyone.
     */
    override fun onPlayerError(error: PlaybackException) {
        companionActivity?.dismissProgressDialog()
        val mainView = companionActivity?.findViewById<View>(R.id.player)
        if (mainView != null) {
            val s = Snackbar.make(
                    mainView,
                    R.string.audiobook_onplayererror_general_message,
                Snackbar.LENGTH_INDEFINITE
            )
            s.setAction(android.R.string.ok) { s.dismiss() }
            s.show()
        }
    }

    override fun onLoadError(
        windowIndex: Int,
        mediaPeriodId: MediaSource.MediaPeriodId?,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
        error: IOException,
        wasCanceled: Boolean
    ) {
    }

    /**
     * Links the session to the player, so media buttons and external controllers map to player
     * commands.
     */
    private fun instantiateConnector() {
        mediaSessionConnector = MediaSessionConnector(mediaSession)
        mediaSessionConnector?.setPlayer(player)
    }

    /**
     * Runs only once per instance. It does not change playWhenReady; playback starts only when
     * something sets it.
     */
    fun startPlayer() {
        if (startCalled) return

        startCalled = true

        instantiateConnector()
    }

    override fun onStartCommand(
        incomingIntent: Intent?,
        moreFlags: Int,
        startId: Int
    ): Int {
        // Only key-up media button events are logged here; the event itself is handled in the
        // ACTION_MEDIA_BUTTON branch.
        incomingIntent?.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT).also {
            if (incomingIntent != null && it != null) {
                if (it.action == KeyEvent.ACTION_UP) {
                    val s = "$this: onStartCommand receives ${incomingIntent.action}. intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT) is ${incomingIntent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)}. startRequestId was $startRequestId, but we now set it to $startId"
                    FirebaseCrashlytics.getInstance().log(s)
                }
            }
        }
        if (incomingIntent == null) {
            FirebaseCrashlytics.getInstance().log("$this/onStartCommand: incoming intent was null ...")
        }
        FirebaseCrashlytics.getInstance().log("$this/onStartCommand: startRequestId was $startRequestId, now setting it to $startId")
        startRequestId = startId
        // Notification actions are turned into clicks on the activity's own controls, so they go
        // through its UI logic and do nothing when no activity is set.
        // MediaButtonReceiver.handleIntent passes the key event to the session, whose callback is
        // set up by the connector.
        when (incomingIntent?.action) {
            ACTION_PREVIOUS -> {
                companionActivity?.findViewById<ImageView?>(R.id.exo_rew)?.performClick()
            }
            ACTION_NEXT -> {
                companionActivity?.findViewById<ImageView?>(R.id.exo_ffwd)?.performClick()
            }
            ACTION_PLAY -> {
                companionActivity?.findViewById<ImageView?>(R.id.exo_play)?.performClick()
            }
            ACTION_PAUSE -> {
                companionActivity?.findViewById<ImageView?>(R.id.exo_pause)?.performClick()
            }
            ACTION_STOP -> {
                companionActivity?.finish()
            }
            ACTION_MEDIA_BUTTON -> {
                MediaButtonReceiver.handleIntent(mediaSession, incomingIntent)
            }
            else -> {
                try {
                    FirebaseCrashlytics.getInstance().log("$this/onStartCommand: None of our own actions were matched, so we don't know what to do.")
                } catch (e: IllegalStateException) {
                    Log.e(TAG, "$this/onStartCommand: We caught an IllegalStateException!", e)
                } catch (e: Exception) {
                    Log.e(TAG, "$this/onStartCommand: We caught an Exception that was not an IllegalState object ...!", e)
                }
            }
        }

        // Every start command, including the action-less one from onCreate, dismisses the timeout
        // snackbar and restarts the sleep timer.
        onUserInteraction()
        // Returns the default Service result, which is START_STICKY on current API levels.
        return super.onStartCommand(incomingIntent, moreFlags, startId)
    }

    /**
     * Call this when you need to hit Start/Stop on the audiobook without going through the ListenActivity.
     */
    fun togglePlayPauseWithoutActivity()  {
        // Flips playWhenReady; the resulting onPlayWhenReadyChanged then handles timers and
        // position writes.
        togglePlayPauseWithoutActivity(!player.playWhenReady)
    }

    /**
     * Call this when you need to hit Start/Stop on the audiobook without going through the ListenActivity.
     */
    private fun togglePlayPauseWithoutActivity(play: Boolean)  {
        player.playWhenReady = play
    }

    /**
     * Releases the session and the player but does not stop the service.
     */
    fun onActivityDestroy()  {
        releaseMediaSessionObject()
        releaseExoPlayer()
    }

    /**
     * Dismisses the no-connection snackbar of the companion activity.
     */
    fun networkAvailable()  {
        if (companionActivity != null && !companionActivity!!.isDestroyed && !companionActivity!!.isFinishing) {
            companionActivity!!.dismissNoConnectionSnackbar()
        }
    }

    /**
     * Shows the no-connection snackbar of the companion activity while streaming.
     */
    fun networkLost()  {
        // Losing the network is shown only while streaming; local file playback does not need it.
        if (streaming) {
            if (companionActivity != null && !companionActivity!!.isDestroyed && !companionActivity!!.isFinishing) {
                companionActivity!!.showNoConnectionSnackbar()
            }
        }
    }

    /**
     * Method of the AudioFocusAwarePlayer interface.
     */
    override fun isPlaying(): Boolean = player.playWhenReady

    /**
     * Method of the AudioFocusAwarePlayer interface.
     */
    override fun play() {
        player.playWhenReady = true
    }

    /**
     * Method of the AudioFocusAwarePlayer interface.
     */
    override fun pause() {
        player.playWhenReady = false
    }

    /**
     * From the AudioFocusAwarePlayer interface.
     */
    override fun stop() {
        // Stopping only pauses; the player keeps its source and position.
        player.playWhenReady = false
    }

    /**
     * From the AudioFocusAwarePlayer interface.
     */
    override fun setVolume(volume: Float) {
        player.volume = volume
    }

    /**
     * Called for each start command; it clears a visible inactivity snackbar and restarts the
     * inactivity timer.
     */
    fun onUserInteraction()  {
        if (timeoutSnackbar?.isShown == true) {
            timeoutSnackbar?.dismiss()
        }
        setLocks()
    }

//***************************
//*** Private sub-programs ***
//***************************

    /**
     * Schedules the audiobook to be paused when the user's inactivity timeout has elapsed.
     *
     * Works hand-in-glove with removeLocks().
     */
    @Synchronized
    internal fun setLocks() {
        removeLocks()
        val settings = getSharedPreferences("viewerPreferences", MODE_PRIVATE)
        val timeout = settings.getInt("current_audiobook_inactivity_timeout", 3600000).toLong()
        // A timeout of zero means no inactivity timeout for audiobooks.
        if (timeout != 0L) {
            HandlerCompat.postDelayed(sleepHandler, audiobookStopper, SLEEP_HANDLER_TOKEN, timeout)
        }
    }

    @Synchronized
    private fun removeLocks() {
        sleepHandler.removeCallbacksAndMessages(SLEEP_HANDLER_TOKEN)
    }

    @Synchronized
    private fun setNotificationRemover() {
        removeNotificationRemover()
        val remover = notificationControllerRemover
        val timeoutFunction: Runnable = Runnable { remover() }
        HandlerCompat.postDelayed(
            notificationHandler,
            timeoutFunction,
            NOTIFICATION_HANDLER_TOKEN,
            notificationRemovalTimeout
        )
    }

    @Synchronized
    private fun removeNotificationRemover() {
        notificationHandler.removeCallbacksAndMessages(NOTIFICATION_HANDLER_TOKEN)
    }

    /**
     * Stores a bookmark at the given second. The position, the annotation's page and position are
     * all that second as a string, and the rating is the same value as a float; for example, 125
     * seconds gives "125", "125" and 125.0. The ID is a random UUID, and the device ID falls back
     * to "unknown_device". It returns early with no position or no book URI, and the job can
     * cancel it.
     */
    fun createAndSaveBookmark(currentProgressInSeconds: Long, time: Long = System.currentTimeMillis())  {
        val bookPosition = createBookPositionObject(currentProgressInSeconds, time) ?: return
        launch(Dispatchers.IO) {
            val bookRefID = bookTableDbUri?.let { LibraryDatabaseRoutines.extractRefId(it).toString() } ?: return@launch
            val sharedPrefs = applicationContext.getSharedPreferences("viewerPreferences", MODE_PRIVATE)
            val deviceID = sharedPrefs.getString("F_D_ID", "unknown_device")
            val generatedID = UUID.randomUUID().toString()
            val bookID = bookPosition.arkId
            val creationTimestamp = Date().time.toString()
            val page = bookPosition.currentPage.toString()
            val position = bookPosition.currentPage.toString() // I.e., page == position!
            val ratingValue = bookPosition.currentPage.toFloat()
            val annotationType = "bookmark"
            val text = ""
            val context = applicationContext
            // updateAnnotationLocally will insert the report into the DB whether it has its 'sent' field set to 1 or to 0:
            val pair: Pair<Uri?, Boolean> = AnnotationsUtility.updateAnnotationLocally(generatedID, bookID, annotationType, creationTimestamp, text, text, page, position, ratingValue, deviceID, bookRefID, context)
            // The annotation is sent only when the local update reports success and returned a
            // URI.
            if (pair.second && pair.first != null) {
                // The first value is a Uri pointing to the stored bookmark, so a JSON object can be generated from it and
                val jsonObject = AnnotationsUtility.generateAnnotationJSONForBookmarkUri(pair.first!!, context)
                // sent to the server.
                val serverAccess = (application as ArkLeserApplication).serverAccess
                serverAccess.sendAnnotationForBook(jsonObject, context)
            }
        }
    }

    /**
     * Writes the position to the local DB, but not to the server.
     */
    fun updatePositionToLocalDb(currentProgressInSeconds: Long, time: Long = System.currentTimeMillis()): BookPosition? {
        val bookPosition = createBookPositionObject(currentProgressInSeconds, time) ?: return null
        launch(Dispatchers.IO + NonCancellable) {
            val deviceDbBookUri = LibraryDatabaseRoutines.getBookParamsUriFromBookIdRef(baseContext, currentBook!!.dbRowID)
            if (deviceDbBookUri != null) {
                val values = ContentValues()
                values.put("page_count", bookPosition.pageCount)
                values.put("current_page", currentProgressInSeconds)
                values.put("read_percentage", bookPosition.progress)
                val rowsAffectedInDeviceDb = contentResolver.update(deviceDbBookUri, values, null, null)
                if (rowsAffectedInDeviceDb == 1) {
                    updateAccessTimeToLocalDB()
                } else {
                    Log.e(TAG, "${this@ListenService}: Alert! Trying to update reading progress to the DB, $rowsAffectedInDeviceDb rows were updated in the device DB ($deviceDbBookUri)!")
                }
            }
        }
        return bookPosition
    }

    /**
     * When the duration is known, total = duration / 1000, and a total under 1 second or a
     * progress past the total gives null. When the duration is unknown, the total and the
     * percentage are both 0 and nothing is checked. It also needs currentBook's enklID. For
     * example, 1800 of 7200 seconds gives 1800 × 100 / 7200 = 25 percent.
     */
    fun createBookPositionObject(currentProgressInSeconds: Long, time: Long = System.currentTimeMillis()): BookPosition?  {
        val totalLengthInSeconds = if (player.duration != C.TIME_UNSET) player.duration / 1000 else 0
        if (player.duration != C.TIME_UNSET) {
            if (totalLengthInSeconds < 1) {
                Log.e(TAG, "$this: Got a negative value for total length in seconds. Refuse to make a BookPosition object out of it.")
                Log.e(TAG, "$this: currentProgressInSeconds: $currentProgressInSeconds")
                return null
            } else if (currentProgressInSeconds > totalLengthInSeconds) {
                Log.e(TAG, "$this: Got a progress greater than the length of the book. Refuse to make a BookPosition object out of it.")
                return null
            }
        }
        val arkId = currentBook?.enklID ?: return null
        val progressInPercent = if (totalLengthInSeconds > 0) (currentProgressInSeconds.toDouble() * 100 / totalLengthInSeconds.toInt()).toInt() else 0
        return BookPosition(
                arkId,
                currentProgressInSeconds.toString(),
                progressInPercent,
                currentProgressInSeconds.toDouble(),
                totalLengthInSeconds.toInt(),
                time
        )
    }

    /**
     * Runs updatePositionToLocalDb(), then sends the position to the server.
     * @param currentProgressInSeconds The current playback position in seconds.
     */
    internal fun updatePositionToLocalDbAndServer(currentProgressInSeconds: Long, eventTag: String? = null, time: Long = System.currentTimeMillis())  {
        FirebaseCrashlytics.getInstance().log("$this: updatePositionToLocalDbAndServer(eventTag = $eventTag) ...")
        val bookPosition = updatePositionToLocalDb(currentProgressInSeconds, time) ?: return
        if (bookPosition.arkId.isNotBlank()) {
            // Not cancelled with the service's job: onDestroy cancels that before the close event.
            launch(Dispatchers.IO + NonCancellable) {
                val serverAccess = (application as ArkLeserApplication).serverAccess
                if (eventTag != null) {
                    serverAccess.sendBookAccessSannsynUpdate(
                        currentBook?.isbn,
                        listOf(eventTag),
                        time,
                        applicationContext
                    )
                }
                updatePositionToLocalDbAndServer(bookPosition, time, this@ListenService, null)
            }
        }
    }

    /**
     * Stores the time the book was last accessed in the local DB.
     */
    private fun updateAccessTimeToLocalDB(time: Long = System.currentTimeMillis())  {
        // The content resolver throws IllegalArgumentException for a URI it does not know; this is
        // logged and ignored.
        if (bookTableDbUri != null) {
            val values = ContentValues()
            values.put("date_last_read", time)

            try {
                contentResolver.update(bookTableDbUri!!, values, null, null)
            } catch (e: IllegalArgumentException) {
                Log.w(TAG, "$this: Couldn't update time for last accessing audio book: ${e.localizedMessage}")
            }
        }
    }

    /**
     * Events are keyed by ISBN, so books without one send nothing. This launch can be cancelled by
     * the service job.
     */
    private fun sendUpdateEvent(eventTag: List<String>)  {
        if (currentBook?.isbn.isNullOrBlank()) return
        launch(Dispatchers.IO) {
            val serverAccess = (application as ArkLeserApplication).serverAccess
            serverAccess.sendBookAccessSannsynUpdate(
                currentBook?.isbn,
                eventTag,
                System.currentTimeMillis(),
                this@ListenService
            )
        }
    }

    /**
     * Acts only when the activity exists, reports paused, and playback is paused. Detaching the
     * player from the manager cancels the notification.
     */
    fun removeNotification()  {
        if (companionActivity?.isPaused == true) {
            if (!player.playWhenReady) {
                HLog.v(TAG, "companionActivity is paused and player is paused, so remove notification and finish() ListenActivity.")
                playerNotificationManager?.setPlayer(null)
                companionActivity?.finish()
            }
        }
    }

    /**
     * Runs one hour after a pause. If an activity exists and is not paused, the timer is armed for
     * another hour. With no activity, or a paused one, it tears everything down: notification,
     * session, player and manager, then it leaves the foreground and stops itself if
     * startRequestId is still current.
     */
    internal fun removeNotificationControllerFunction() {
        if (companionActivity?.isPaused == false) setNotificationRemover()
        else {
            FirebaseCrashlytics.getInstance().log("removeNotificationControllerFunction: removing the notification controller ...")
            removeNotification()
            releaseMediaSessionObject()
            releaseExoPlayer()
            playerNotificationManager = null
            FirebaseCrashlytics.getInstance().log("removeNotificationControllerFunction: calling stopForeground(true)")
            stopForeground(true)
            if (!stopSelfResult(startRequestId)) {
                Log.w(TAG, "$this.removeNotificationControllerFunction() had difficulties stopping the service with startRequestId $startRequestId ...!")
                FirebaseCrashlytics.getInstance().log("$this.removeNotificationControllerFunction() had difficulties stopping the service with startRequestId $startRequestId ...!")
            }
        }
    }

    /**
     * Runs when the inactivity timeout passes. Without an activity it pauses directly. With an
     * activity it clicks the activity's pause button, so the activity's controls update too, and
     * it keeps the indefinite snackbar in timeoutSnackbar so onUserInteraction can dismiss it.
     */
    internal fun stopAudiobookFunction() {
        HLog.v(TAG, "stopAudiobookFunction will now pause the playback since the given timeout delay has elapsed")
        if (companionActivity == null) { togglePlayPauseWithoutActivity(false) }
        else { companionActivity?.findViewById<ImageView?>(R.id.exo_pause)?.performClick()  }
        if (companionActivity != null) {
            val mainView = companionActivity?.findViewById<View>(R.id.player)
            if (mainView != null) {
                val s = Snackbar.make(mainView, R.string.audiobook_stopped_after_inactivity, Snackbar.LENGTH_INDEFINITE)
                s.setAction(android.R.string.ok) { s.dismiss() }
                timeoutSnackbar = s
                s.show()
            }
        }
    }

    /**
     * handleIntent sets a new URI, book and start position. createDataSource builds the source
     * synchronously and sets mediaSourceReady back to true, so preparePlayer takes its direct
     * branch. The connector already exists, so startPlayer does nothing.
     */
    fun switchToLocalFile(incomingIntent: Intent)  {
        companionActivity?.showConnectingDialog(getString(R.string.audiobook_download_finished_switching_to_local_file_playback))
        handleIntent(incomingIntent)
        mediaSourceReady = false
        createDataSource()
        preparePlayer()
    }


    /**
     * An implementation of createCurrentContentIntent() of the MediaDescriptionAdapter, used for the PlayerNotificationManager
     */
    override fun createCurrentContentIntent(player: Player): PendingIntent? {
        if (currentContentIntent == null) {
            FirebaseCrashlytics.getInstance().log("$this: currentContentIntent was null, so creating ...")
            if (currentlyPlayingIntent == null) {
                FirebaseCrashlytics.getInstance().log("$this: Reached createCurrentContentIntent before currentlyPlayingIntent is set; returning null.")
                return null
            }
            currentContentIntent = Intent(currentlyPlayingIntent)
                .setComponent(ComponentName(applicationContext, ListenActivity::class.java))
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val book = currentBook
        if (book != null) {
            currentContentIntent?.putExtra("book_record", book as Parcelable)
        } else {
            Log.e(TAG, "currentBook is null. This will give us an exception if this intent is ever to be played out!")
            FirebaseCrashlytics.getInstance().log("currentBook is null. This will give us an exception if this intent is ever to be played out!")
        }
        // A position above 0, such as 95,000, is passed as is; otherwise -1 tells the activity to
        // use the stored database position.
        if (player.currentPosition > 0) {
            currentContentIntent?.putExtra("previously_read_to_in_millis", player.currentPosition)
        } else {
            HLog.d(TAG, "#### Setting progress value in currentContentIntent to a negative number so we will start from our local DB value.")
            currentContentIntent?.putExtra("previously_read_to_in_millis", -1)
        }
        var pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntentFlags = pendingIntentFlags or PendingIntent.FLAG_IMMUTABLE
        }
        return PendingIntent.getActivity(applicationContext, 2, currentContentIntent, pendingIntentFlags)
    }

    /**
     * An implementation of getCurrentContentText() of the MediaDescriptionAdapter, used for the PlayerNotificationManager
     */
    override fun getCurrentContentText(player: Player): String? {
        // May be null, in which case the notification shows no content text.
        return playingAuthor
    }

    /**
     * An implementation of getCurrentContentTitle() of the MediaDescriptionAdapter, used for the PlayerNotificationManager
     */
    override fun getCurrentContentTitle(player: Player): String {
        return playingTitle ?: ""
    }

    /**
     * An implementation of getCurrentLargeIcon() of the MediaDescriptionAdapter, used for the PlayerNotificationManager
     */
    override fun getCurrentLargeIcon(player: Player, callback: PlayerNotificationManager.BitmapCallback): Bitmap? = largeIcon
    /**
     * Computed once per service instance, from currentBook at the first request; a book loaded
     * later keeps the first icon. thumbnailUrl is read as a local file path, and the notification
     * logo is used when that file is missing. The bitmap is scaled without filtering to the
     * system's large-icon size, and a failed decode leaves the icon null.
     */
    private val largeIcon: Bitmap? by lazy {
        var bitmap: Bitmap?
        val thumbnailUrl = currentBook?.thumbnailUrl
        bitmap = if (thumbnailUrl != null && File(thumbnailUrl).exists()) {
            BitmapFactory.decodeFile(thumbnailUrl)
        } else {
            // Fall back to the notification logo:
            BitmapFactory.decodeResource(resources, R.drawable.ark_logo_notification_widget)
        }
        bitmap?.let {
            Bitmap.createScaledBitmap(
                    it,
                    resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
                    resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_height),
                    false
            )
        }
    }

    /**
     * Cancelled in onDestroy(), which also cancels every coroutine launched from this service,
     * including the IO ones, but not the local position writes of updatePositionToLocalDb or the
     * server updates of updatePositionToLocalDbAndServer.
     */
    private val job = Job()

    /**
     * Plain launch calls run on the main thread and are children of job.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * A local write every 10,000 ms, and a server update when more than 180,000 ms have passed
     * since the last one. lastUpdateToServer starts at construction, so the first server update
     * comes only after about three minutes.
     */
    private val localUpdateInterval = 10000L
    private val serverUpdateInterval = 3 * 60 * 1000L
    private var lastUpdateToServer : Long = System.currentTimeMillis()

    /**
     * Loops only if the network alerter was registered when it started, and ends when the flag
     * clears or the job is cancelled. Only playing time counts. If lastUpdateToServer was just
     * set, the check at 180 s fails because it needs strictly more, so the first server update
     * happens at the 190 s check and every other check is local only.
     */
    internal fun startDbUpdaterRoutine() {
        FirebaseCrashlytics.getInstance().log("$this: Now launching the dbUpdaterRoutine.")
        launch(Dispatchers.Main) {
            if (networkAlerterIsRegistered) {
                do {
                    delay(localUpdateInterval)
                    if (player.playWhenReady && networkAlerterIsRegistered &&
                        System.currentTimeMillis() - lastUpdateToServer > serverUpdateInterval) {
                        updatePositionToLocalDbAndServer(player.currentPosition / 1000)
                        lastUpdateToServer = System.currentTimeMillis()
                    } else if (player.playWhenReady && networkAlerterIsRegistered) {
                        updatePositionToLocalDb(player.currentPosition / 1000)
                    }
                } while (networkAlerterIsRegistered)
            }
            FirebaseCrashlytics.getInstance().log("${this@ListenService}:/dbUpdaterRoutine: leaving the every-ten-second-update coroutine")
        }
    }
    /**
     * A handy inner class for updating user information if the network goes down. Unregistered in
     * onDestroy() on OS versions below 'N'.
     */
    inner class InnerNetworkChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Each broadcast is checked against current connectivity, so repeated broadcasts just
            // repeat the dismiss or show calls.
            if (ServerAccess.isNetworkAvailable(context)) {
                HLog.v(TAG, "${this@ListenService}: ON AVAILABLE OLD WAY")
                networkAvailable()
            } else {
                HLog.v(TAG, "${this@ListenService}: ON LOST OLD WAY")
                networkLost()
            }
        }
    }

}
