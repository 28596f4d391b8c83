/*
 * Shows one notification's HTML in a WebView, fetching the HTML from the content provider or the
 * server when the launching intent lacks it, and downloads book and media files linked from the
 * page. onCreate collects intent extras into a ContentValues map, cancels the matching system
 * notification, and either reads and marks the stored row on the thread pool or goes straight to
 * showOrFetchAlert. That method loads HTML that is already present, or runs fetchFullAlert in the
 * background, which merges server values, writes them back and then loads the page or shows an
 * error. Download links go through downloadSampleBook and downloadSampleFile to
 * UrlFileDownloaderTask, and the notifier field checks the file and finishes the activity with a
 * result. A single progressDialog field is shared by the page, fetch and download paths, and every
 * show or hide is routed to the UI thread.
 */
package no.quarivik.ebok.notifications

import android.annotation.TargetApi
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.DatabaseUtils
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.adobe.reader.utils.Utils
import com.peldevo.provider.DLReaderDataCommon
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import java.io.File
import java.util.regex.Pattern
import no.quarivik.ebok.ArkLeserApplication
import no.quarivik.ebok.DownloadFileNotifiable
import no.quarivik.ebok.R
import no.quarivik.ebok.arkvennaccess.asynctasks.UrlFileDownloaderTask
import no.quarivik.ebok.util.HLog
import no.quarivik.ebok.util.LibraryDatabaseRoutines
import no.quarivik.ebok.util.StorageUtil

class NotificationDetailActivity : AppCompatActivity() {
    /**
     * The WebView currently attached to dropbox_container. initializeWebView replaces it, and
     * onDestroy destroys it and sets it to null.
     */
    private var mWebView: WebView? = null
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Non-null while a progress dialog is showing. showProgressDialog creates a dialog only when
     * this is null, so repeated calls never stack dialogs.
     */
    private var progressDialog: DialogInterface? = null

    /**
     * Called when the activity is first created.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must contain dropbox_container, because the WebView is added to it at
        // runtime.
        setContentView(R.layout.dropbox)

        val inflater = layoutInflater
        val titleView = inflater.inflate(R.layout.h_title_bar, null)
        val params = ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER)
        val actionBar = supportActionBar
        actionBar?.run {
            setBackgroundDrawable(ColorDrawable(ResourcesCompat.getColor(resources, R.color.LightGrey3, null)))
            setCustomView(titleView, params)
            setDisplayShowCustomEnabled(true)
            setDisplayShowTitleEnabled(false)
            setDisplayShowHomeEnabled(false)
            setDisplayHomeAsUpEnabled(true)
            setIcon(android.R.color.transparent)
            setHomeButtonEnabled(true)
        }
        // This text view belongs to the custom title view attached above, so it only exists when
        // the action bar is present.
        findViewById<TextView>(R.id.actionbar_textview)?.text = getString(R.string.notifications)

        firebaseAnalytics = Firebase.analytics
        // Only the presence of the extra is checked; its value is ignored.
        if (intent.hasExtra("from_notification")) {
            firebaseAnalytics.logEvent("open_notification", null)
        }

        // Collects enkl_id and html from the intent and later any stored provider columns; this
        // map is the single input to showOrFetchAlert.
        val notificationValues = ContentValues()

        // Stopping the notification, if its id is present.
        val enklIdString = intent.getStringExtra("enkl_id")
        enklIdString?.run {
            try {
                val notificationId = this.toInt()
                val notificationManagerCompat = NotificationManagerCompat.from(applicationContext)
                notificationManagerCompat.cancel(notificationId)
            } catch (e: NumberFormatException) {
                // pass through
            }
            notificationValues.put("enkl_id", this)
        }
        // We're now set to fetch the full notification (if necessary) ...
        val html =
                if (intent.hasExtra("html")) intent.getStringExtra("html")
                else ""
        // A missing extra becomes "", which later makes showOrFetchAlert fetch the alert instead
        // of displaying it.
        notificationValues.put("html", html)

        // Take care of whatever data we might be offered ...
        val id = intent.getStringExtra("_id")?.toIntOrNull() ?: -1
        if (id != -1) {
            // Provider access runs off the UI thread; only the final display step is posted back
            // with runOnUiThread.
            ArkLeserApplication.cachedThreadPool.execute {
                val uri = DLReaderDataCommon.EnklAlerts.getContentURI(this).buildUpon().appendPath(id.toString()).build()
                val c = contentResolver.query(uri, null, null, null, null)
                when (c) {
                    null -> { // Do nothing!
                    }
                    else -> {
                        c.use {
                            if (it.moveToFirst()) {
                                // Each column of the stored row overwrites the same-named key
                                // taken from the intent, including html when the row has it.
                                DatabaseUtils.cursorRowToContentValues(it, notificationValues)
                            }
                        }
                    }
                }

                // We update the 'Last Time Accessed' field.
                notificationValues.put("date_last_read", System.currentTimeMillis())
                // The row is marked read before it is displayed. If the query found no row, this
                // update simply affects nothing.
                notificationValues.put("state", NotificationCenter.ALERT_STATE_READ)
                try {
                    contentResolver.update(uri, notificationValues, null, null)
                } catch (e: IllegalArgumentException) {
                    Log.w(TAG, "Couldn't update time for last accessing notification", e)
                }
                // The posted block runs after onCreate returns, so the WebView created below
                // already exists when loadWebContent uses it.
                runOnUiThread { showOrFetchAlert(notificationValues) }
            }
        }

        // Must run before the direct showOrFetchAlert call at the end of onCreate, because
        // loadWebContent needs mWebView.
        initializeWebView()
        savedInstanceState?.run {
            if (this@NotificationDetailActivity.mWebView != null) {
                HLog.d(TAG, "got saved intance state")
                // Restores the back and forward history of the freshly built WebView from the
                // saved bundle.
                this@NotificationDetailActivity.mWebView!!.restoreState(this)
            }
        }


        // ... and, then, we can take action ...
        if (id == -1) {
            showOrFetchAlert(notificationValues)
        }
    }

    /**
     * Non-empty html is loaded at once. Otherwise fetchFullAlert runs on the pool and loads the
     * page itself, so this call returns without touching the WebView.
     */
    private fun showOrFetchAlert(notificationValues: ContentValues) {
        val htmlDownloaded =
                if (notificationValues.getAsString("html")?.isNotEmpty() == true) {
                    HLog.v(TAG, "Found some HTML in the notificationValues, so we're simply displaying that.")
                    notificationValues.getAsString("html")
                } else {
                    HLog.v(TAG, "We had no HTML, so we're on our way to fetch it now.")
                    ArkLeserApplication.cachedThreadPool.execute { fetchFullAlert(notificationValues) }
                    null
                }

        // htmlDownloaded is null on the fetch branch, so nothing is loaded here in that case.
        if (htmlDownloaded?.isNotEmpty() == true) {
            loadWebContent(notificationValues.getAsString("html"))
        }
    }

    /**
     * Handles a new notification arriving while this activity is open: it looks up the stored row
     * by enkl_id, rebuilds the WebView, then loads or fetches the HTML.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)

        val notificationValues = ContentValues()
        val enklIdString: String? = intent.getStringExtra("enkl_id")

        ArkLeserApplication.cachedThreadPool.execute {
            if (enklIdString != null) {
                val uri = DLReaderDataCommon.EnklAlerts.getContentURI(this)
                contentResolver.query(
                        uri,
                        NotificationCenter.PROJECTION,
                        "enkl_id = ?", arrayOf(enklIdString), null)
                        ?.use {
                            if (it.moveToFirst()) {
                                DatabaseUtils.cursorRowToContentValues(it, notificationValues)
                            }
                        }
            }
            // This posts to the UI queue before the load at the end of this block, and both come
            // from the same thread, so the new WebView exists before content is loaded into it.
            runOnUiThread { this.initializeWebView() }

            val htmlDownloaded =
                    if (notificationValues.getAsString("html") != null) {
                        notificationValues.getAsString("html")
                    } else {
                        // fetchFullAlert runs synchronously on this pool thread and handles its
                        // own display.
                        fetchFullAlert(notificationValues)
                        null
                    }

            htmlDownloaded?.run {
                // The web view may only be touched on the UI thread.
                runOnUiThread { loadWebContent(notificationValues.getAsString("html")) }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var handled = false
        // Up/home finishes the activity instead of navigating to a declared parent.
        if (item.itemId == android.R.id.home) {
            finish()
            handled = true
        } else {
            handled = super.onOptionsItemSelected(item)
        }
        return handled
    }

    /**
     * Tears down any previous WebView and builds a new one with zoom, JavaScript, the app user
     * agent and UTF-8 default encoding. Link clicks go to handleLink, and WebView-initiated
     * downloads go to downloadSampleBook.
     */
    private fun initializeWebView() {
        mWebView?.let {
            findViewById<LinearLayout>(R.id.dropbox_container)?.removeView(it)
            it.destroy()
        }
        val webView = WebView(this)
        mWebView = webView
        webView.settings.builtInZoomControls = true
        webView.settings.javaScriptEnabled = true
        webView.settings.userAgentString = ArkLeserApplication.USER_AGENT
        webView.settings.defaultTextEncodingName = "utf-8"
        webView.id = 99

        // Only the URL is used; user agent, disposition, MIME type and length are ignored.
        webView.setDownloadListener { url: String?, userAgent: String?,
                                      contentDisposition: String?, mimeType: String?, contentLength: Long ->
            // Collapse a doubled slash right after the host name.
            val saneUrl = url?.replace("alerts.store.example//", "alerts.store.example/")
            saneUrl?.run {
                ArkLeserApplication.cachedThreadPool.execute { downloadSampleBook(saneUrl) }
            }
        }
        webView.webViewClient = object : WebViewClient() {

            // Cancelling means a page with a certificate error is not shown at all.
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                Log.e(TAG, "Received an SSL error: $error")
                handler?.cancel()
            }

            @SuppressWarnings("deprecation")
            @Override
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                Log.i(TAG, "shouldOverrideUrlLoading: old, deprecated method")
                var ret = false
                // From API 24 the system calls the request-based overload instead, so on those
                // versions this one does nothing and returns false.
                if (Build.VERSION.SDK_INT < 24 && url != null) {
                    ret = handleLink(Uri.parse(url))
                } else {
                    Log.v(TAG, "(Not performing any action)")
                }
                return ret
            }

            @TargetApi(24)
            @Override
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                Log.i(TAG, "shouldOverrideUrlLoading: new, cool method")
                // handleLink returns true on both of its main paths, so the WebView does not
                // navigate to clicked links itself.
                return handleLink(request.url)
            }

            private fun handleLink(uri: Uri?): Boolean {
                // The doubled slash after the host is collapsed the same way as in the download
                // listener.
                val saneUri: Uri? = Uri.parse(uri.toString().replace("alerts.store.example//", "alerts.store.example/"))
                if (saneUri == null) {
                    return false;
                }
                HLog.v(TAG, "handleLink. URL: $saneUri")
                // ACSM or EPUB? Download, then!
                if (saneUri.toString().endsWith(".nacsm") || saneUri.toString().endsWith(".acsm") ||
                        saneUri.toString().endsWith(".epub") || saneUri.toString().endsWith(".pdf") ||
                        saneUri.toString().endsWith(".mp3") || saneUri.toString().endsWith(".aac") ||
                        saneUri.toString().endsWith(".mpg") || saneUri.toString().endsWith(".mpeg")) {
                    // The page is hidden while the download runs, and the progress dialog stands
                    // in for it.
                    webView.visibility = View.GONE // Hide the web view!
                    ArkLeserApplication.cachedThreadPool.execute { downloadSampleBook(saneUri.toString()) }
                    HLog.v(TAG, "WE ASKED FOR DOWNLOADING. RETURNING TRUE.");
                    return true;
                }
                // Other? Fix an intent!
                val intent = Intent(Intent.ACTION_VIEW, saneUri)
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Log.w(TAG, "No activity found to handle $saneUri", e)
                }
                HLog.v(TAG, "WE CALLED STARTACTIVITY. RETURNING TRUE.");
                return true
            }

            @Override
            override fun onPageFinished(view: WebView?, url: String?) {
                // Paired with onPageStarted, so each page load opens and then closes the shared
                // progress dialog.
                runOnUiThread { this@NotificationDetailActivity.hideProgressDialog() }
            }

            @Override
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                runOnUiThread {
                    this@NotificationDetailActivity.showProgressDialog(
                            this@NotificationDetailActivity.getString(R.string.notifications_loading_please_wait))
                }
            }


            override fun shouldOverrideKeyEvent(view: WebView?, event: KeyEvent?): Boolean {
                // Key events are left to the activity, so that "back" leaves the screen
                // instead of navigating inside the web view.
                return true
            }
        }

        // If the container is missing from the layout, the WebView is never shown.
        findViewById<LinearLayout>(R.id.dropbox_container)?.apply {
            addView(webView)
        }
    }

    private fun loadWebContent(htmlContent: String?) {
        // Content of 40 characters or fewer counts as empty. For example,
        // "<html><body></body></html>" (26 characters) only closes the progress dialog.
        if (htmlContent != null && htmlContent.length > 40) {
            mWebView?.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null)
        } else {
            runOnUiThread {
                hideProgressDialog()
            }
        }
    }


    /**
     * Callable from any thread. It does nothing if a dialog is already showing or the activity is
     * finishing, so an existing dialog keeps its old message. Pressing OK dismisses the dialog
     * without clearing the field, so no new dialog appears until hideProgressDialog runs.
     */
    fun showProgressDialog(message: String) {
        runOnUiThread {
            if (progressDialog == null && !isFinishing) {
                val context: Context = this
                progressDialog = AlertDialog.Builder(context)
                        .setMessage(message)
                        .setTitle(R.string.app_name)
                        .setNeutralButton(android.R.string.ok, null)
                        .setCancelable(false) /* //@formatter:off */
                        .setIcon(ContextCompat.getDrawable(context, R.drawable.ark_logo_small)) /* //@formatter:on */
                        .setView(ProgressBar(context))
                        .show()
            }
        }
    }

    /**
     * dismiss can throw IllegalArgumentException when the dialog's window is already gone. That is
     * ignored, and the field is cleared either way.
     */
    fun hideProgressDialog() {
        runOnUiThread {
            try {
                progressDialog?.dismiss()
            } catch (e: IllegalArgumentException) {
                // pass
            }
            progressDialog = null
        }
    }

    override fun onDestroy() {
        // onDestroy already runs on the UI thread, so the dialog is dismissed directly.
        progressDialog?.dismiss()
        progressDialog = null

        // The WebView is detached from the layout before it is destroyed.
        findViewById<LinearLayout>(R.id.dropbox_container)?.removeAllViews()

        val webView = mWebView
        webView?.run {
            // Passing true also clears the WebView's disk cache.
            clearCache(true)
            destroy()
        }
        mWebView = null

        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back always leaves the screen; it never steps back through WebView history.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun showAlert(message: String) {
        runOnUiThread {
            // Closes any progress dialog first, so the error dialog is not shown on top of it.
            hideProgressDialog()
            if (!isFinishing) {
                AlertDialog.Builder(this)
                        .setTitle(R.string.error)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
            }
        }
    }

    /**
     * Will download a sample book from the given url.
     *
     * @param sampleBookUrl Book or sample book linked, to be downloaded.
     */
    fun downloadSampleBook(sampleBookUrl: String) {
        // When offline, the request is only logged; the user sees nothing.
        if (Utils.isNetworkAvailable(application)) {
            downloadSampleFile(sampleBookUrl, notifier)
        } else {
            // EXTREMELY provisional!
            HLog.v(TAG, "TODO: WAS TOLD TO DOWNLOAD, BUT WE'RE NOT ONLINE. PRESENT WARNING TO USER.");
        }
    }

    /**
     * Will download a book from the given url, and it will call the
     * 'DownloadFileNotifiable' callback upon completion.
     *
     * @param sampleURL  Book linked to sample URL to be downloaded.
     * @param notifiable Callback told about the result.
     */
    private fun downloadSampleFile(
            sampleURL: String,
            notifiable: DownloadFileNotifiable) {
        // The local name is the last path segment. For example, ".../books/My%20Book.epub" becomes
        // "MyX20Book.epub" inside the book storage folder.
        HLog.v(TAG, "Will download sample file: $sampleURL")

        var storageUtil = StorageUtil()
        // If storage is not writable, the method returns silently, and the notifier is never
        // called.
        if (!storageUtil.isWritable) {
            return
        }

        var fileNewName: String? = null
        if (sampleURL.contains("/")) {
            val len = sampleURL.length
            val position = sampleURL.lastIndexOf("/")
            if (len > 1) {
                fileNewName = sampleURL.substring(position + 1, len)
            }
        }

        // A '%' in the file name is replaced by 'X'.
        if (fileNewName != null && fileNewName.contains('%')) {
            // Pattern.quote makes "%" literal before it is turned into a Regex.
            fileNewName = fileNewName.replace(Pattern.quote("%").toRegex(), "X")
        }

        fileNewName = storageUtil.getBookStorageFolder().path + "/" + fileNewName

        // An existing file is not downloaded again. Its access time is updated and the notifier is
        // told of success, and the notifier still checks the file.
        if (File(fileNewName!!).exists()) {
            // We need to update the downloaded files' access time.
            val bookUri = LibraryDatabaseRoutines.getBookUriFromFilename(fileNewName, this)
            bookUri?.run { updateAccessTime(this) }
                    ?: Log.w(TAG, "Cannot update access time on book, since it's URI is null.")

            notifiable.downloadCompleted(true, sampleURL, fileNewName)
        } else { // Download the book in a background task

            // The dialog and the download task both start on the UI thread. The task reports its
            // result through the notifiable passed to it.
            runOnUiThread {
                showProgressDialog(getString(R.string.downloading))

                UrlFileDownloaderTask()
                        .execute(sampleURL, fileNewName, notifiable, application)
            }
        }
    }

    /**
     * Update the book's latest access time in the database.
     *
     * @param bookUri The ContentProvider URL for a selected book.
     */
    private fun updateAccessTime(bookUri: Uri) {
        // Only date_last_read is written. A provider that rejects the URI causes a logged warning,
        // not a crash.
        val values = ContentValues()
        values.put("date_last_read", System.currentTimeMillis())

        try {
            contentResolver.update(bookUri, values, null, null)
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "Couldn't update time for last accessing book: $e")
        }
    }

    /**
     * Always called on a pool thread. It shows the dialog, refreshes values from the provider and
     * the server, writes them back, and finally shows an error, loads the HTML or hides the
     * dialog.
     */
    private fun fetchFullAlert(notificationValues: ContentValues) {
        runOnUiThread { showProgressDialog(getString(R.string.notifications_loading_please_wait)) }

        if (notificationValues.containsKey("enkl_id")) {
            val id = notificationValues.getAsString("enkl_id")

            val contentUri = DLReaderDataCommon.EnklAlerts.getContentURI(this).buildUpon().build()
            contentResolver.query(
                    contentUri, NotificationCenter.PROJECTION,
                    "enkl_id = ?", arrayOf(id), null)?.use {
                if (it.moveToFirst()) {
                    DatabaseUtils.cursorRowToContentValues(it, notificationValues)
                }
            }
            // date_last_read and date_downloaded both become now. date_received is set only when
            // the row did not already have it.
            val timeNow = System.currentTimeMillis()
            notificationValues.put("date_last_read", timeNow)
            notificationValues.put("date_downloaded", timeNow)
            if (!notificationValues.containsKey("date_received")) {
                notificationValues.put("date_received", timeNow)
            }
            notificationValues.put("state", NotificationCenter.ALERT_STATE_READ)
            HLog.v(TAG, "In background: try to download alert ${notificationValues.getAsString("enkl_id")}");
            val serverAccess = (application as ArkLeserApplication).serverAccess
            val notificationValuesRetrieved =
                    serverAccess.downloadNotificationFromServer(this, notificationValues.getAsString("enkl_id"))

            HLog.v(TAG, "In background, still. Did receive content values.");
            notificationValuesRetrieved?.let {
                // Server values overwrite local ones. If the server returns null, the database is
                // not updated, but the in-memory read marks stay set.
                notificationValues.putAll(it)
                HLog.v(TAG, "... inserting new stuff in $contentUri ...");
                val rows = contentResolver.update(contentUri, notificationValues, "enkl_id = ?", arrayOf(id))
                HLog.v(TAG, "$rows rows seem affected by our update ...");
            }

            HLog.v(TAG, "Alert values fetched from server.");
        }

        // lastErrorReason is read even when no enkl_id was present and no server request was made
        // here.
        val errorMessage = (application as ArkLeserApplication).serverAccess.lastErrorReason

        runOnUiThread {
            // An error wins over content: even if HTML was received, the user sees the alert
            // instead.
            if (errorMessage != null) {
                HLog.d(TAG, "errorMessage: \"$errorMessage\"");

                var message = errorMessage!!
                // The text is trimmed and compared ignoring case, so "
                // java.lang.NullPointerException " is replaced by the localized replacement text.
                if (errorMessage.trim().equals("java.lang.NullPointerException", ignoreCase = true)) {
                    message = getString(R.string.notifications_nullpointer_text_replacement)
                }

                showAlert(message)
            } else if (notificationValues.containsKey("html")) {
                HLog.d(TAG, "AlertValues contained html. Will call loadWebContent()");
                loadWebContent(notificationValues.getAsString("html"))
            } else {
                HLog.d(TAG, "AlertValues null or without html: $notificationValues");
                hideProgressDialog()
            }
        }
    }

    /**
     * Download notifier
     */
    val notifier: DownloadFileNotifiable = object : DownloadFileNotifiable() {
        private var totalSize = -1

        override fun setTotalSize(size: Int) {
            totalSize = size
        }

        override fun progressReported(theProgress: Int) {
        }

        // Runs on the pool. A download is usable when it succeeded and the file exists; a file
        // under 2500 bytes must also contain "<operatorURL>". For example, a 1200-byte file
        // without that tag is rejected, while a 3000-byte file is accepted unread.
        override fun downloadCompleted(
                success: Boolean,
                url: String?,
                filename: String?) {
            var downloadIsUsable = success
            ArkLeserApplication.cachedThreadPool.execute {
                runOnUiThread { hideProgressDialog() }

                HLog.v(TAG, "Download complete. The filename is $filename")
                if (filename != null && File(filename).exists()) {
                    // A small file is only accepted when it holds an operator URL.
                    val filesize = File(filename).length()
                    if (filesize < 2500) {
                        // readText decodes the file as UTF-8.
                        val fileContents = File(filename).readText()
                        downloadIsUsable = downloadIsUsable && fileContents.contains("<operatorURL>")
                    }
                } else {
                    downloadIsUsable = false
                }
                if (!downloadIsUsable) {
                    runOnUiThread {
                        AlertDialog.Builder(this@NotificationDetailActivity)
                                .setTitle(R.string.error)
                                .setMessage(resources.getString(R.string.download_failed))
                                .setNeutralButton(android.R.string.ok) { _, _ ->
                                    if (filename != null) {
                                        // This also deletes a pre-existing file passed in from the
                                        // already-downloaded path if it fails the check.
                                        File(filename).delete()
                                    }
                                    // And go back to the previous screen;
                                    finish();
                                }
                                .show()
                    }
                } else {
                    // Hand the downloaded file back to the caller.
                    val intent = Intent()
                    intent.putExtra(DOWNLOADED_FILE, filename)
                    // The result code is DOWNLOADED_FILE_CODE (314), not RESULT_OK, so the caller
                    // must compare against this constant.
                    this@NotificationDetailActivity.setResult(DOWNLOADED_FILE_CODE, intent)
                    finish();
                }
            }
        }

        override fun userSimplyClickedCancel() {
            // TODO: kill process? Remove file? Other?
        }
    }

    companion object {
        private const val TAG = "READER.[NotifDetailAct]"
        /**
         * Intent extra key under which the downloaded file's path is returned to the caller.
         */
        const val DOWNLOADED_FILE = "downloaded_file"
        const val DOWNLOADED_FILE_CODE = 314
    }
}
