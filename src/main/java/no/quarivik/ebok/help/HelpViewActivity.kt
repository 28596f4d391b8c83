/*
 * Shows help content described by a manifest, either as a tappable list of topics or as a
 * swipeable series of web pages with a navigation bar. The manifest comes from the launching
 * intent in one of two forms: a ready-made serialized object, or a path that is read from the
 * app's assets or fetched from a server, with the text used for parsing cached in shared
 * preferences. Once mManifest is set, configurePager and buildGui run, and buildGui picks the list
 * or pager layout from the manifest mode. Navigation buttons named in the manifest are wired to
 * onClick. The pager's screen-switch listener keeps the page indicator and Next label in step and
 * launches the exit destination when the final screen is reached. The path, the manifest and the
 * current screen are carried across recreation in the saved-instance bundle.
 */
package no.quarivik.ebok.help

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.res.AssetManager
import android.graphics.drawable.ColorDrawable
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView.OnItemClickListener
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ViewFlipper

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat

import com.github.ysamlan.horizontalpager.HorizontalPager
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.neopixl.pixlui.components.textview.TextView

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.NoSuchElementException
import java.util.StringTokenizer

import no.quarivik.ebok.ArkLeserApplication
import no.quarivik.ebok.R
import no.quarivik.ebok.customGuiComponents.PageIndicator
import no.quarivik.ebok.util.HLog

import org.xmlpull.v1.XmlPullParserException

/**
 * Implements View.OnClickListener so the activity itself can be the listener for every
 * manifest-defined navigation button set up in configureNavBar.
 */
class HelpViewActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Manifest location taken from MANIFEST_PATH. A value starting with "http" is fetched from the
     * server and anything else is opened as an asset path. The same string is also the preferences
     * key for the cached manifest text.
     */
    private var mManifestPath: String? = null
    /**
     * Manifest currently shown. Several methods below dereference it with !!, so they may only run
     * after handleIntent, parseManifestFile or a restore has set it.
     */
    private var mManifest: HelpManifest? = null
    private var firebaseAnalytics: FirebaseAnalytics? = null

    /**
     * True when the pager shows its final child. With three pages plus the blank exit view,
     * childCount is 4, so this holds at screen 3.
     */
    private val isOnLastPage: Boolean
        get() = findViewById<HorizontalPager>(R.id.help_horizontal_pager).currentScreen + 1 == findViewById<HorizontalPager>(
            R.id.help_horizontal_pager
        ).childCount

    /**
     * True one screen before the end. With three pages plus the exit view that is screen 2, the
     * last real page, which is where the Next button switches to its final label.
     */
    private val isOnNextToLastPage: Boolean
        get() = findViewById<HorizontalPager>(R.id.help_horizontal_pager).currentScreen + 2 == findViewById<HorizontalPager>(
            R.id.help_horizontal_pager
        ).childCount

    /**
     * Sets up the action bar, then takes the manifest from the intent on a fresh start or from the
     * bundle on recreation. A missing path or manifest in the bundle ends the activity.
     */
    @SuppressLint("InflateParams")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.helpview)

        firebaseAnalytics = Firebase.analytics


        val extras = intent.extras
        // Only a Boolean true extra hides the bar; a missing key or any other value keeps the
        // custom title bar.
        val removeActionBar = extras != null && extras[REMOVE_ACTION_BAR] == true

        if (removeActionBar) {
            supportActionBar?.hide()
        } else {
            // A null root is acceptable here because the view is handed to the action bar as its
            // custom view, with explicit layout params set below.
            val abView = layoutInflater.inflate(R.layout.h_title_bar, null)
            val params = ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            )
            abView.findViewById<TextView>(R.id.actionbar_textview)?.text = getString(R.string.help)

            supportActionBar?.apply {
                setBackgroundDrawable(
                    ColorDrawable(
                        ResourcesCompat.getColor(
                            this@HelpViewActivity.resources,
                            R.color.LightGrey3,
                            null
                        )
                    )
                )
                setCustomView(abView, params)
                setDisplayShowCustomEnabled(true)
                setDisplayShowTitleEnabled(false)
                setDisplayShowHomeEnabled(false)
                // The up arrow is shown, and pressing it (android.R.id.home) finishes the activity
                // in onOptionsItemSelected.
                setDisplayHomeAsUpEnabled(true)
                setIcon(android.R.color.transparent)
                setHomeButtonEnabled(true)
            }
        }

        // On a first start the intent drives loading. On recreation the intent is ignored and the
        // bundle written by onSaveInstanceState is used instead.
        if (savedInstanceState == null) {
            val intent = intent
            this.intent = Intent() // Make sure the intent can't be used again (by restarting)
            intent?.let {
                handleIntent(it)
            }
        } else {
            // Since the activity is (re-)created, all our local data holders
            // are blank and must be restored:
            val manifestPath = savedInstanceState.getString(MANIFEST_PATH)
            manifestPath ?: run {
                finish()
                return
            }
            mManifestPath = manifestPath

            try {
                // The safe cast yields null for a value of another type, which the next check
                // treats like a missing manifest.
                mManifest = savedInstanceState.getSerializable(SERIALIZED_MANIFEST) as? HelpManifest

                mManifest ?: run {
                    finish()
                    return
                }
            } catch (e: ClassCastException) {
                Log.e(TAG,
                    "Seems key SERIALIZED_MANIFEST was used for something that was not a HelpManifest object ...",
                    e
                )
                finish()
                return
            }

            // The pager listener and GUI are rebuilt from the restored manifest here. The saved
            // screen index is applied later in onRestoreInstanceState, which Android calls after
            // onCreate.
            configurePager()
            buildGui()
        }
    }

    /**
     * Reached when an existing instance receives a new intent. The new intent becomes the current
     * one, and its manifest is loaded the same way as on a first start.
     */
    override fun onNewIntent(nIntent: Intent?) {
        super.onNewIntent(intent)
        setIntent(nIntent)
        nIntent?.let {
            handleIntent(it)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.helpactivity_menu, menu)
        return true
    }

    /**
     * Returning false hides the options menu, so the mail entry is only offered while no manifest
     * is loaded or the manifest is in list mode.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        return this.mManifest == null || HelpManifest.Mode.LIST == mManifest!!.mode
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }

            // Opens a mail composer pre-filled with a recipient and subject from resources. The
            // body lists the stored user name, app and OS versions, device make and model, and
            // screen size in pixels.
            R.id.help_mail -> {
                val resolution =
                    resources.getString(R.string.mail_info_resolution) + ": " + resources.displayMetrics.widthPixels + " x " + resources.displayMetrics.heightPixels
                val appPrefs = applicationContext.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE)
                // Empty string when no user name has been stored, leaving that line with nothing
                // after the colon.
                val username = appPrefs.getString("arkUsername", "")
                val user = resources.getString(R.string.mail_info_ark_user) + ": " + username
                val version = resources.getString(R.string.mail_info_version) + ": 1.9.33"
                val versionCode =
                    resources.getString(R.string.mail_info_version_appversioncode) + ": 414"
                val osVersion =
                    resources.getString(R.string.mail_info_os_version) + ": " + android.os.Build.VERSION.RELEASE
                val osSdkVersion = resources.getString(R.string.mail_info_sdk_version) + ": " + Build.VERSION.SDK_INT
                val idevice = resources.getString(R.string.mail_info_model) + ": " + android.os.Build.MODEL
                val iManufacturer =
                    resources.getString(R.string.mail_info_manufacturer) + ": " + android.os.Build.MANUFACTURER

                // trimIndent removes the common leading whitespace, so each info line starts at
                // column zero in the mail.
                val body = """
                    ${resources.getString(R.string.mail_body)}
                    
                    
                    ${resources.getString(R.string.mail_info_tech_info)}
                    $user
                    $version
                    $versionCode
                    $osVersion
                    $osSdkVersion
                    $iManufacturer
                    $idevice
                    $resolution
                """.trimIndent()

                val send = Intent(Intent.ACTION_SEND)
                val recipient = resources.getString(R.string.mail_recipient)
                val subject = resources.getString(R.string.mail_subject)
                // The message/rfc822 type narrows the chooser toward mail clients.
                send.type = "message/rfc822"
                send.putExtra(Intent.EXTRA_EMAIL, arrayOf(recipient))
                send.putExtra(Intent.EXTRA_SUBJECT, subject)
                send.putExtra(Intent.EXTRA_TEXT, body)
                try {
                    val mailText = resources.getString(R.string.mail_message)
                    startActivity(Intent.createChooser(send, mailText))
                } catch (ex: ActivityNotFoundException) {
                    val noClientText = resources.getString(R.string.mail_no_client)
                    Snackbar.make(this.findViewById<View>(R.id.help_view_flipper), noClientText, Snackbar.LENGTH_SHORT).show()
                }
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Registers the pager's screen-switch listener, which does nothing unless the manifest has a
     * nav area. On the last screen it starts the exit destination named by class, passing
     * WIZARD_FLAG, and finishes; an unknown class name is only logged and the user stays on that
     * screen. On any other screen it updates the indicator dot and the Next label. On the last
     * screen without an exit destination, neither the dot nor the label is updated.
     */
    private fun configurePager() {
        findViewById<HorizontalPager>(R.id.help_horizontal_pager)?.apply {
            setOnScreenSwitchListener {
                mManifest!!.navArea?.let { nAr ->
                    // On the last page, continue to the exit destination if there is one
                    if (isOnLastPage) {
                        mManifest!!.navArea?.exitDestination?.let {
                            try {
                                val intent =
                                    Intent(this@HelpViewActivity, Class.forName(mManifest!!.navArea!!.exitDestination))
                                intent.putExtra(WIZARD_FLAG, true)
                                startActivity(intent)
                                finish()
                            } catch (ex: Exception) {
                                HLog.w(TAG, "Couldn't find class:", ex)
                            }

                        }

                    } else {
                        syncPageIndicator()
                        val nxtBtn = this@HelpViewActivity.findViewById<Button>(R.id.help_nav_bar_next)
                        nxtBtn?.let {
                            if (isOnNextToLastPage) {
                                nxtBtn.setText(R.string.help_nav_bar_next_last)
                            } else {
                                nxtBtn.setText(R.string.help_nav_bar_next)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks the pager's current screen as the active indicator dot; does nothing if the pager
     * isn't in the layout.
     */
    private fun syncPageIndicator() {
        val currentScreen = this.findViewById<HorizontalPager>(R.id.help_horizontal_pager)?.currentScreen ?: return
        findViewById<PageIndicator>(R.id.help_nav_bar_indicator).setActiveDot(currentScreen)
    }

    /**
     * The manifest is stored whole, so recreation does not need to re-read assets or contact the
     * server again.
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        savedInstanceState.putString(MANIFEST_PATH, this.mManifestPath)
        mManifest?.let { savedInstanceState.putSerializable(SERIALIZED_MANIFEST, mManifest) }
        this.findViewById<HorizontalPager>(R.id.help_horizontal_pager)?.currentScreen?.let {
            savedInstanceState.putInt(CURRENT_SCREEN, it)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        mManifestPath = savedInstanceState.get(MANIFEST_PATH) as String
        try {
            // If the bundle's value can't be read as a HelpManifest, the manifest restored in
            // onCreate stays in place.
            mManifest = savedInstanceState.getSerializable(SERIALIZED_MANIFEST) as HelpManifest
        } catch (e: Exception) {
            // Keep the manifest we already have
        }

        // getInt returns 0 when no screen was saved, so the pager then starts on the first page;
        // the switch is not animated.
        val thisCurrentScreen = savedInstanceState.getInt(CURRENT_SCREEN)
        findViewById<HorizontalPager>(R.id.help_horizontal_pager)?.setCurrentScreen(thisCurrentScreen, false)
        syncPageIndicator()
    }

    /**
     * Maps a click back to its manifest button by resolving every button's id string and comparing
     * it with the clicked view's id. All entries are checked without stopping at a match, so two
     * entries naming the same id both run their actions. Buttons whose id string doesn't resolve
     * are skipped.
     */
    override fun onClick(v: View) {
        val clickedId = v.id
        mManifest!!.navArea?.let {
            val btnCount = it.getButtonCount()
            if (btnCount > 0) {
                var i = 0
                do {
                    // The !! assumes every position below getButtonCount yields a button.
                    val btn = it.getButtonAtPos(i)!!
                    val btnResId = resourceIdFromString(btn.id)
                    if (btnResId != 0) {
                        if (btnResId == clickedId) {
                            val action = btn.action
                            when (action) {
                                NavButton.Action.PREV -> this.showPreviousPage()
                                NavButton.Action.NEXT -> this.showNextPage()
                                NavButton.Action.EXIT -> this.exitHelpViewer()
                                else -> {}
                            }
                        }
                    }
                    i++
                } while (i < btnCount)
            }
        }
    }

    /**
     * Animated step back one screen; on screen 0 nothing happens.
     */
    private fun showPreviousPage() {
        val currentScreen = this.findViewById<HorizontalPager>(R.id.help_horizontal_pager)?.currentScreen ?: return
        val prevScreen = currentScreen - 1
        if (prevScreen >= 0) {
            this.findViewById<HorizontalPager>(R.id.help_horizontal_pager)?.setCurrentScreen(prevScreen, true)
        }
    }

    /**
     * Animated step forward; when already on the last child nothing happens. From the next-to-last
     * page this moves onto the exit view, when there is one, and that triggers the exit in the
     * screen-switch listener.
     */
    private fun showNextPage() {
        val currentScreen = this.findViewById<HorizontalPager>(R.id.help_horizontal_pager)?.currentScreen ?: return
        val nextScreen = currentScreen + 1
        if (!this.isOnLastPage) {
            this.findViewById<HorizontalPager>(R.id.help_horizontal_pager)?.setCurrentScreen(nextScreen, true)
        }
    }

    /**
     * Only acts when the manifest names an exit destination. It requests screen index childCount,
     * one beyond the last child's index, and leaves starting the destination to the screen-switch
     * listener.
     */
    private fun exitHelpViewer() {
        mManifest!!.navArea?.exitDestination?.let {
            if (!isOnLastPage) {
                val pager = this.findViewById<HorizontalPager>(R.id.help_horizontal_pager)
                pager?.setCurrentScreen(pager.childCount, true)
            }
        }
    }

    /**
     * Loads the manifest for mManifestPath. An http path ending in .html becomes a one-page
     * manifest and is shown at once on the calling thread. Any other path is read on the shared
     * cached thread pool, from the server for http paths and from assets otherwise. The parsed
     * result is then shown through runOnUiThread.
     */
    private fun parseManifestFile() {
        val appPrefs = getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE)
        var manifestText = ""

        mManifestPath?.let { manifestPath ->

        if (manifestPath.startsWith("http")) {
            if(manifestPath.endsWith(".html")) {
                mManifest = HelpManifestParser.createOnePageManifestForURL(manifestPath)
                // manifestText is still empty at this point, so the value stored for this URL is
                // an empty string.
                appPrefs.edit().putString(manifestPath, manifestText).apply()
                configurePager()
                buildGui()
                // finish() is reached here only when the one-page manifest couldn't be created.
                if (mManifestPath == null || mManifest == null) {
                    Log.w(TAG, "Didn't succeed in making a manifest. Will finish() and return.")
                    finish()
                }
                return
            }
        }

        val stream: AssetManager // Connection to the Android asset system.

        stream = this@HelpViewActivity.assets
        ArkLeserApplication.cachedThreadPool.execute {
            try {
                // Open a stream to read the manifest specified by mManifestPath
                val inputStream = if (manifestPath.startsWith("http")) {
                    val serverAccess = (applicationContext as ArkLeserApplication).serverAccess
                    val serverText = serverAccess.getHelpMenuStuff(manifestPath, this)
                    // Fall back to the cached copy when the server returned nothing
                    val useCachedCopy = serverText == null || serverText.isBlank()
                    manifestText = if (useCachedCopy) {
                        appPrefs.getString(manifestPath, "")!!
                    } else {
                        serverText!!
                    }
                    // Server or cached text is turned into UTF-8 bytes so the parser reads it the
                    // same way as an asset stream.
                    ByteArrayInputStream(manifestText.toByteArray(Charset.forName("UTF-8")))
                } else {
                    stream.open(manifestPath)
                }

                // Parse the manifest from the input stream
                inputStream.use {
                    mManifest = HelpManifestParser.parseManifestFile(inputStream)
                }

                // Caches the parsed text under the path as key, so a later blank server reply can
                // reuse it. For asset paths manifestText stays empty.
                appPrefs.edit().putString(manifestPath, manifestText).apply()

                // The pager listener is attached before the GUI is built.
                configurePager()

                // Build the GUI from the parsed manifest on the UI thread
                this@HelpViewActivity.runOnUiThread { this.buildGui() }

            } catch (ex: XmlPullParserException) {
                // Each listed exception is only logged. mManifest then keeps its earlier value,
                // null on a fresh start, and the GUI is not built.
                Log.w(TAG, "XmlPullParserException:", ex)
            } catch (ex: ArrayIndexOutOfBoundsException) {
                Log.e(TAG, "Exception while parsing NACSM stream:", ex)
            } catch (ex: UnsupportedEncodingException) {
                Log.e(TAG, "Would you believe it? We don't know UTF-8!", ex)
            } catch (ex: IOException) {
                Log.e(TAG, "Why could we not read the manifest?", ex)
            }

            // Only logs: unlike the .html branch, this path does not finish the activity when no
            // manifest was made.
            if (mManifestPath == null || mManifest == null) {
                Log.w(TAG, "Didn't succeed in making a manifest. Will finish() and return.")
            }
        }
    }
    }

    /**
     * Picks the layout for the manifest's mode; SINGLE uses the same pager layout as WIZARD.
     */
    private fun buildGui() {
        if (this.mManifest == null) {
            Log.w(TAG, "Cannot build GUI. Manifest isn't initialized yet.")
            return
        }

        when (mManifest!!.mode) {
            HelpManifest.Mode.LIST -> configureListGui()
            HelpManifest.Mode.WIZARD -> configureWizardGui()
            HelpManifest.Mode.SINGLE -> configureWizardGui()
            else -> Log.w(TAG, "Cannot build GUI. Manifest mode is null or unrecognizable")
        }
    }

    /**
     * Shows the list page of the flipper, with one row per manifest item labelled through
     * resolveText. Tapping a row starts another HelpViewActivity with the item's resource as its
     * manifest path. For section items it also passes the item's subList as a ready-made manifest,
     * so handleIntent skips parsing there.
     */
    private fun configureListGui() {
        val viewFlipper = findViewById<ViewFlipper>(R.id.help_view_flipper)
        viewFlipper.displayedChild = getChildIndex(viewFlipper, R.id.help_view_list_container)

        val valBuilder = ArrayList<String>()
        mManifest!!.getItems().forEach {
            valBuilder.add(resolveText(it.text))
        }

        val list = this.findViewById<ListView>(R.id.help_view_list)
        list.adapter = ArrayAdapter(this, R.layout.helplistitem, R.id.help_list_item_text, valBuilder)
        list.onItemClickListener = OnItemClickListener { _, _, position, _ ->
            val item = mManifest!!.getItems()[position]
            val nIntent = Intent(this@HelpViewActivity, HelpViewActivity::class.java)
            nIntent.run {
                putExtra(MANIFEST_PATH, item.resource)
                if (item.isSection)
                    putExtra(SERIALIZED_MANIFEST, item.subList)
            }
            startActivity(nIntent)
        }
    }


    /**
     * Switches the flipper to the content page, fills the pager with pages, then sets up the nav
     * bar.
     */
    private fun configureWizardGui() {
        val viewFlipper = findViewById<ViewFlipper>(R.id.help_view_flipper)
        viewFlipper.displayedChild = getChildIndex(viewFlipper, R.id.help_view_content_container)
        createResourceViews()
        configureNavBar()
    }

    /**
     * Fetches the index of the child with the given view id.
     * @param flip The ViewFlipper to be queried.
     * @param viewId The viewId of the child.
     * @return Int - The childs index, or -1 on error.
     */
    private fun getChildIndex(flip: ViewFlipper, viewId: Int): Int {
        val count = flip.childCount

        for (i in 0 until count) {
            if (flip.getChildAt(i).id == viewId)
                return i
        }
        return -1
    }

    /**
     * Returns the target string. If the input string is prefixed with '@', the method will
     * treat the resource as a resource identifier, fetch the resource id and return
     * _resources.getString(resId)_.
     * If the parameter is anything else, it will simply be returned unchanged.
     * @param textId A text-resource identifier.
     * @return String - The text resource, or _textId_.
     */
    private fun resolveText(textId: String): String {
        // Example: "Welcome" is returned as is, and "@string/help" resolves through
        // resourceIdFromString and getString. "@string/unknown" comes back unchanged because its
        // lookup yields 0.
        return if (!textId.startsWith("@"))
            textId
        else {
            val resId = resourceIdFromString(textId)
            if (resId != 0)
                getString(resId)
            else
                textId
        }
    }


    /**
     * Loads the webviews with the content of the manifest.
     * Because this is using webviews, this can only be used to present html.
     */
    private fun createResourceViews() {
        // Builds one WebView per manifest item and adds them to the pager in item order. When an
        // exit destination exists, a blank view is appended after them, so the pager's last child
        // is that blank screen.
        val manifest = mManifest!!
        val count = manifest.getItems().size

        if (count > 0) {
            var i = 0
            do {
                val view = WebView(this)
                view.webViewClient = SslErrorKillerWebViewClient()
                // This setting is static and applies to every WebView in the process; it is on
                // only when the app is built debuggable.
                WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0);
                view.run {
                    // Keep the scrollbars from overlapping the text
                    setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY)

                    // Set controls to allow pinch and zoom using 2 fingers
                    settings.builtInZoomControls = true
                    // JavaScript is required by the stylesheet injection done in onPageFinished.
                    settings.javaScriptEnabled = true

                    // A cached copy is used whenever one exists, even if expired; the network is
                    // tried only when there is none.
                    settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK

                    // Ids start at 10, so items 0, 1 and 2 get ids 10, 11 and 12.
                    id = i + 10
                }
                findViewById<HorizontalPager>(R.id.help_horizontal_pager).addView(view)

                // Prepend "file:///android_asset/" to use Android's asset-manager.
                val examineFileUrlPath = if (mManifestPath!!.startsWith("http")) {
                    manifest.getItems()[i].resource
                } else {
                    "file:///android_asset/${manifest.getItems()[i].resource}"
                }
                view.loadUrl(examineFileUrlPath)

            } while (++i < count)
        }
        // The blank view adds one child beyond the items, so 3 items give childCount 4. Moving
        // onto it is what triggers the exit in configurePager's listener.
        if (mManifest!!.navArea != null && mManifest!!.navArea!!.exitDestination != null) {
            val exitView: View = View(this)
            findViewById<HorizontalPager>(R.id.help_horizontal_pager).addView(exitView)
        }
    }

    /**
     * Hides the nav bar when the manifest has none. Otherwise it sizes the indicator to the item
     * count, which excludes the blank exit view. For each button spec whose id resolves to a
     * Button in the layout, it shows the button, sets its label and routes its clicks to onClick.
     * Specs that do not resolve are ignored.
     */
    private fun configureNavBar() {
        val navBar = findViewById<LinearLayout>(R.id.help_nav_bar)
        val navBarSpec = mManifest!!.navArea

        if (navBarSpec == null) {
            navBar.visibility = View.GONE
            return
        }

        navBar.visibility = View.VISIBLE

        //Configure PageIndicator
        val indicator = findViewById<PageIndicator>(R.id.help_nav_bar_indicator)
        indicator.dotCount = mManifest!!.getItems().size

        mManifest!!.navArea?.let {
            val btnCount = it.getButtonCount()

            if (btnCount > 0) {
                var i = 0
                do {
                    val btn = it.getButtonAtPos(i)!!
                    val btnId = btn.id
                    val btnResId = resourceIdFromString(btnId)
                    if (btnResId != 0) {
                        findViewById<Button>(btnResId)?.let {
                            var label = btn.text
                            // Labels starting with '@' are looked up as resources; plain labels
                            // are used as given.
                            if (label.startsWith("@"))
                                label = resolveText(label)
                            it.visibility = View.VISIBLE
                            it.text = label
                            it.setOnClickListener(this)
                        }
                    }
                    i++
                } while (i < btnCount)
            }
        }

    }

    /**
     * Extracts a resource id from a string. Will return 0 if the string does not adhere to at least two of three criteria:
     * 1. Parameter <code>idString<code> must start with '@' followed by either '+', '?' or an alphabetic character.
     * 2. Parameter <code>idString</code> must be composed as a resource identifier, i.e. '@+resource_type/resource_name'.
     * 3. Following step 1 and 2, the token value (from step 1 to step 2) must translate to something like '@string/', i.e. 'string-text' can't work.
     * @param idString An string adhering to the specification above.
     * @return int - The id of the referenced resource, or 0 if not found.
     */
    private fun resourceIdFromString(idString: String): Int {
        // Both '@' and '/' split tokens, so "@string/help" yields type "string" and name "help". A
        // string with fewer than two tokens, such as "help", throws on the second nextToken and
        // leaves the result 0.
        val tokenizer = StringTokenizer(idString, "@/")
        var token = 0
        try {
            val type = tokenizer.nextToken()
            val name = tokenizer.nextToken()
            // getIdentifier returns 0 when no resource of that type and name exists in this
            // package.
            token = this.resources.getIdentifier(name, type, this.packageName)
        } catch (_: NoSuchElementException) {
            // Since Resources.getIdentifier does not produce any exceptions, it is assumed that malformed resource-id-strings are common use,
            // and thus no need for throwing is expressed. Better support to use is likely to be achieved by just returning the token constant '0'.
        }

        return token
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Handles an intent passed to the activity.
     * @param intent - The intent. Cannot be null.
     */
    private fun handleIntent(intent: Intent) {
        // Only a String extra is accepted; any other type or a missing key finishes the activity.
        val manifestPath = intent.extras?.get(MANIFEST_PATH)
        val manifestPathString = if (manifestPath is String) manifestPath else null
        manifestPathString ?: run {
            Log.e(TAG, "No manifest on path $mManifestPath !")
            finish()
            return
        }
        mManifestPath = manifestPathString

        // A ready-made manifest, as passed for list sections, is used directly. If it can't be
        // cast, the exception is swallowed and the path is parsed instead.
        if (intent.extras != null && intent.extras!!.containsKey(SERIALIZED_MANIFEST)) {
            try {
                mManifest = intent.extras?.getSerializable(SERIALIZED_MANIFEST) as HelpManifest
                configurePager()
                this.runOnUiThread { this.buildGui() }
                return
            } catch (e: Exception) {
            }
        }

        parseManifestFile()
    }

    /**
     * WebView client for the help pages. It refuses pages with certificate errors, serves two font
     * files from the app's assets and injects the help stylesheet after each page load.
     */
    private inner class SslErrorKillerWebViewClient : WebViewClient() {
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            Log.e(TAG, "Bizarre! onReceivedSslError called for " + view.url)
            // cancel() stops the load, so a page with a certificate problem is not shown.
            handler.cancel()
        }

        // Serve the bundled fonts from the assets
        override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
            try {
                // Matches on a substring of the requested URL, so any page asking for these file
                // names gets the bundled asset, whatever the URL's host or path. The response
                // carries the MIME type and encoding given here.
                if (url.contains("TradeGothicLTStd-BdCn20.otf")) {
                    val cssStream = this@HelpViewActivity.assets.open("fonts/TradeGothicLTStd-BdCn20.otf")
                    return WebResourceResponse("text/css", "UTF-8", cssStream)
                } else if (url.contains("TradeGothic-CondEighteen.otf")){
                    val cssStream = this@HelpViewActivity.assets.open("fonts/TradeGothic-CondEighteen.otf")
                    return WebResourceResponse("text/css", "UTF-8", cssStream)
                }
            } catch (ex: IOException) {
                Log.w(TAG, "IOException caught while trying to read resources from apk:", ex)
            }

            // Null lets the WebView load the request itself.
            return null
        }

        // Inject the help stylesheet once the page has finished loading
        override fun onPageFinished(view: WebView, url: String) {
            this.injectCss(view)
            super.onPageFinished(view, url)
        }

        /**
         * Reads help/helpstyles.css from assets and Base64-encodes it without line breaks. It then
         * runs a javascript: URL that decodes the text with atob and appends it to the page body
         * as a style element. The encoding keeps quotes and newlines in the CSS from breaking the
         * JavaScript string literal. Any exception is logged and the page stays without the
         * stylesheet.
         */
        private fun injectCss(view: WebView) {
            try {
                val inputStream = this@HelpViewActivity.assets.open("help/helpstyles.css")
                // available() is taken as the full size of the asset, and one read fills the
                // buffer.
                val buffer = ByteArray(inputStream.available())
                inputStream.read(buffer)
                inputStream.close()
                val encodedStyles = Base64.encodeToString(buffer, Base64.NO_WRAP)
                StringBuilder().run {
                    // Convert file into a base64 string and add a style tag to the html
                    append("javascript:(function() {")
                    append("var style = document.createElement('style');")
                    append("style.type = 'text/css';")
                    append("style.innerHTML = window.atob('$encodedStyles');")
                    append("document.body.appendChild(style);})()")
                    view.loadUrl(toString())
                }
            } catch (e: Exception) {
                HLog.w(TAG, "Exception ... ", e)
            }
        }


    }

    /**
     * Keys shared by intent extras and the saved-instance bundle.
     */
    companion object {
        private const val TAG = "ARK.[HelpViewActivity]"

        const val MANIFEST_PATH = "manifest_path"
        const val SERIALIZED_MANIFEST = "serialized_manifest"
        const val REMOVE_ACTION_BAR = "remove_action_bar"
        /**
         * Extra set to true on the intent that starts the exit destination.
         */
        const val WIZARD_FLAG = "wizard_flag"
        const val CURRENT_SCREEN = "current_screen"
    }
}
