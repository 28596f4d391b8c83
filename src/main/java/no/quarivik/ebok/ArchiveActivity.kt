/*
 * Shows the user's archived books in a list and lets the user move a chosen book out of the
 * archive. onCreate first puts up a waiting view as the list's empty view, then loads the archive
 * list on a background thread and builds sorted rows that populateList hands to the list on the UI
 * thread. Sorter reads the activity's orderBy at each comparison, so a new choice in the menu only
 * needs a re-sort of the same list the adapter shows. Confirming an item removes it from the list,
 * unarchives it on a background thread, reads the OPDS feed and downloads the entry. A download
 * counter kept in the companion object, locked on that object, is shared by every instance and
 * decides when ReaderMainActivity's feed reload flag is set back to false.
 */
package no.quarivik.ebok

import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Spanned
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.AdapterView.OnItemClickListener
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.SimpleAdapter
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import com.adobe.reader.ReaderMainActivity
import com.adobe.reader.utils.Utils
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.Locale
import no.quarivik.ebok.arkvennaccess.OpdsHandler
import no.quarivik.ebok.util.HLog
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ArchiveActivity : AppCompatActivity() {

    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var sorter: Sorter
    /**
     * Read by Sorter at every comparison, not just when it is created, so changing this field
     * changes the order the next sort gives.
     */
    private var orderBy = ORDER_TITLE
    private lateinit var emptyMessage: LinearLayout
    /**
     * The same list object the adapter shows once loading is done, so sorting it in place reorders
     * the list on screen; it stays empty until then.
     */
    private var archived: ArrayList<Map<String, CharSequence>> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_archive)

        firebaseAnalytics = Firebase.analytics
        sorter = Sorter()
        emptyMessage = LinearLayout(this)
        // Must run before populateList, since it makes the waiting view the list's empty view
        // before any adapter exists.
        setWaitMessage()

        // Same preferences file and key that onOptionsItemSelected writes, so the last chosen
        // order is kept between visits.
        val myPrefs = getSharedPreferences("viewerPreferences", MODE_PRIVATE)
        orderBy = myPrefs.getInt(ARCHIVE_ORDER, ORDER_TITLE)

        // Network is checked only here. Without it the waiting view is swapped for a no-network
        // message, and the list is never loaded.
        if (Utils.isNetworkAvailable(this.application)) {
            populateList()
        } else {
            setNoNetworkMessage()
        }

        // Inflated with no parent; its layout comes from lp, passed to setCustomView below.
        val cView: View = layoutInflater.inflate(R.layout.h_title_bar, null)

        val lp: ActionBar.LayoutParams = ActionBar.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.CENTER
        )
        val textview: TextView? = cView.findViewById(R.id.actionbar_textview)
        if (textview != null)
            textview.text = getString(R.string.archive_title)

        val actionBar: ActionBar? = supportActionBar
        if (actionBar != null) {
            actionBar.setCustomView(cView, lp)
            actionBar.setBackgroundDrawable(
                ColorDrawable(
                    ResourcesCompat.getColor(resources, R.color.LightGrey3, null)
                )
            )
            actionBar.setDisplayShowCustomEnabled(true)
            actionBar.setDisplayShowTitleEnabled(false)
            actionBar.setDisplayShowHomeEnabled(false)
            // Shows the up arrow in place of the hidden home icon and title; the transparent icon
            // keeps the custom title bar from sharing space with a launcher icon.
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setIcon(android.R.color.transparent)
            actionBar.setHomeButtonEnabled(true)
        }
    }

    public override fun onDestroy() {
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.archive_menu, menu)
        return true
    }

    /** The order chosen in the menu is saved under ARCHIVE_ORDER and the list sorted by it again. */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        orderBy = when (item.itemId) {
            R.id.archive_order_title -> ORDER_TITLE
            R.id.archive_order_author -> ORDER_AUTHOR
            else -> return super.onOptionsItemSelected(item)
        }
        getSharedPreferences("viewerPreferences", MODE_PRIVATE).edit().putInt(ARCHIVE_ORDER, orderBy).apply()
        // Before loading ends, archived is the empty starting list and the adapter is null, so the
        // sort does nothing and the safe cast skips the refresh.
        Collections.sort(archived, sorter)
        (findViewById<ListView>(R.id.list).adapter as? SimpleAdapter)?.notifyDataSetChanged()
        return true
    }

    public override fun onResume() {

        super.onResume()

        val libraryButton: View? = findViewById(R.id.library_show_archive)
        if (libraryButton != null) {
            // Marks the archive tab as selected each time the screen comes back, when that tab is
            // part of the layout.
            this.toggleLibraryArchive(libraryButton)
        }
    }

    private fun setNoNetworkMessage() {
        // Clears the progress bar and wait text so only the no-network text is left.
        emptyMessage.removeAllViews()
        val textView = TextView(this)
        textView.setText(R.string.archive_no_network)
        textView.gravity = Gravity.CENTER
        emptyMessage.addView(textView)
    }

    private fun setEmptyMessage() {
        // Replaces the waiting view's content. Because emptyMessage is the list's empty view, this
        // text shows only when the loaded list has no rows.
        emptyMessage.removeAllViews()
        val textView = TextView(this)
        textView.setText(R.string.archive_no_books)
        textView.gravity = Gravity.CENTER
        emptyMessage.addView(textView)
    }

    private fun setWaitMessage() {
        emptyMessage.gravity = Gravity.CENTER
        emptyMessage.orientation = LinearLayout.VERTICAL

        val context: Context = this
        val progressBar = ProgressBar(context)
        progressBar.isIndeterminate = true
        emptyMessage.addView(progressBar)

        val textView = TextView(context)
        textView.setText(R.string.archive_please_wait)
        textView.gravity = Gravity.CENTER_HORIZONTAL
        emptyMessage.addView(textView)

        // .. and display..
        val list: ListView = findViewById(R.id.list)
        list.emptyView = emptyMessage

        val content: ViewGroup = findViewById(android.R.id.content)
        // Adding the view to the content root keeps it attached, so the ListView can show or hide
        // it depending on whether its adapter has rows.
        content.addView(emptyMessage)
    }

    private fun populateList() {
        val list: ListView = findViewById(R.id.list) ?: run {
            Log.w(TAG, "ListView in ArchiveActivity is null!")
            return
        }

        // Access data in separate thread
        ArkLeserApplication.cachedThreadPool.execute {
            val books =
                (this.application as ArkLeserApplication).serverAccess.getArchiveList(this.applicationContext)

            // A null answer from the server gives an empty list, which then shows the no-books
            // message rather than failing.
            val libList = if (books == null) ArrayList() else buildData(
                books
            )

            val from = arrayOf(TITLE, AUTHOR)
            val to = intArrayOf(android.R.id.text1, android.R.id.text2)
            // Views may only be changed on the UI thread, so the adapter, the empty message and
            // the click listener are all set in here.
            this.runOnUiThread {
                setEmptyMessage()
                val adapter =
                    SimpleAdapter(
                        this,
                        libList,
                        android.R.layout.simple_list_item_2,
                        from,
                        to
                    )
                list.adapter = adapter
                archived = libList

                list.onItemClickListener =
                        OnItemClickListener { parent: AdapterView<*>, _: View?, position: Int, _: Long ->

                            // Display alert dialog for item
                            val selected = parent.getItemAtPosition(position) as Map<String, CharSequence>

                            val dialog = AlertDialog.Builder(this)
                            dialog.setMessage(R.string.archive_unarchive_question).setTitle(selected[TITLE])
                                .setPositiveButton(
                                    android.R.string.ok
                                ) { _, _ ->
                                    // Remove item from list
                                    libList.remove(selected)
                                    HLog.v(TAG, "Item removed from list, will call adapter.notifyDataSetChanged() ...")
                                    FirebaseCrashlytics.getInstance().log("ArchAct: user removed item from list => call notifyDataSetChanged() (UI thread)")
                                    adapter.notifyDataSetChanged()

                                    // A missing or empty uid ends the handler here. The row has
                                    // then already left the list on screen, but nothing is
                                    // unarchived.
                                    val uid: String = selected[UID]?.toString().orEmpty().ifEmpty { return@setPositiveButton }
                                    // Unarchive chosen book in new thread
                                    ArkLeserApplication.cachedThreadPool.execute {
                                        // If the single book is successfully removed from archive, download it and add
                                        // it to the library.

                                        FirebaseCrashlytics.getInstance().log("ArchAct: call unArchive() (cachedThreadPool)")
                                        if ((this.application as ArkLeserApplication)
                                            .serverAccess
                                            .unArchive(uid, this.applicationContext)) {

                                            // Increase number of current downloads
                                            synchronized(ArchiveActivity) {
                                            // The counter and the flag change under the same lock
                                            // as the decrement below, so a download ending on
                                            // another thread cannot clear the flag between these
                                            // two steps.
                                            ReaderMainActivity.setLoadUserFeedOnResume(true)
                                            noOfCurrentDownloads++
                                            }

                                            var result =
                                                (this.application as ArkLeserApplication)
                                                .serverAccess
                                                    .getUserFeed(
                                                        this.applicationContext,
                                                        "opds"
                                                    )

                                            // Extract entry
                                            var entries: JSONArray? = null
                                            // entries stays null when the feed is null, is not
                                            // valid JSON, or has no "opds" array. In that
                                            // case success stays false.
                                            if (result != null) {
                                                try {
                                                    val jsonObject = JSONObject(result)
                                                    if (jsonObject.has("opds")) {
                                                        entries = jsonObject.getJSONArray("opds")
                                                    }
                                                } catch (e: JSONException) {
                                                    Log.w(TAG, e.localizedMessage, e)
                                                }
                                            }

                                            // Download entry
                                            var success = false
                                            if (entries != null) {
                                                FirebaseCrashlytics.getInstance().log("ArchAct: call downloadEntryFromOpdsFeed() (cachedThreadPool)")
                                                success = OpdsHandler(this, (this.application as ArkLeserApplication)
                                                    .serverAccess)
                                                    .downloadEntryFromOpdsFeed(entries, uid)
                                            }

                                            // Decrease number of current downloads
                                            synchronized(ArchiveActivity) {
                                            --noOfCurrentDownloads
                                            // The flag is cleared only when this download
                                            // succeeded and no other is running. For example, with
                                            // two in flight the first to end brings the count to 1
                                            // and leaves the flag true; the second brings it to 0
                                            // and, if it succeeded, sets it to false. If the last
                                            // one fails, the flag stays true.
                                            if (success && (noOfCurrentDownloads == 0)) {
                                                FirebaseCrashlytics.getInstance().log("ArchAct: all downloads finished => set loadUserFeedOnResume=true  (cachedThreadPool)")
                                                ReaderMainActivity.setLoadUserFeedOnResume(false)
                                            }
                                            }
                                        }
                                    }
                                }.setNegativeButton(R.string.cancel, null).create().show()
                        }
            }
        }
    }

    /**
     * Turns each JSON object in the archive array into a row map and sorts the rows with sorter
     * using the current orderBy.
     */
    private fun buildData(
        books: JSONArray
    ): ArrayList<Map<String, CharSequence>> {
        val data: MutableList<Map<String, CharSequence>> = ArrayList()

        val count = books.length()
        if (count > 0) {
            var i = 0
            // Visits indices 0 to count-1: with count 3, i takes 0, 1 and 2, and the loop stops
            // when nextIndex reaches 3.
            while (true) {
                val nextIndex = i + 1
                try {
                    val book = books.getJSONObject(i)
                    data.add(putData(book))
                } catch (e: JSONException) {
                    // A book that is not an object, or lacks a key putData reads, is skipped, and
                    // the remaining books are still added.
                    e.printStackTrace()
                }

                if (nextIndex >= count) break
                i = nextIndex
            }
        }
        Collections.sort(data, sorter)

        // The cast holds because data was created as an ArrayList.
        return (data as ArrayList<Map<String, CharSequence>>)
    }

    /**
     * Builds one row: the title plus a bracketed format label, the author and the uid. getString
     * throws JSONException when any of these keys is missing.
     */
    private fun putData(book: JSONObject): Map<String, CharSequence> {
        val item: MutableMap<String, CharSequence> = HashMap()
        // The format is matched without regard to case. For example, a format of "MP3" becomes
        // "mp3", contains "mp3" and gets the audiobook label. Any format containing neither
        // "audio" nor "mp3" is labelled as an ebook.
        var text: String =
            book.getString(TITLE) + " (" + (if (book.getString(FORMAT).lowercase(Locale.getDefault())
                    .contains("audio")
            ) resources.getString(
                R.string.archive_audiobook
            ) else if (book.getString(FORMAT).lowercase(Locale.getDefault())
                    .contains("mp3")
            ) resources.getString(
                R.string.archive_audiobook
            ) else resources.getString(
                R.string.archive_ebook
            )) + ")"

        // The title text is parsed as HTML, so markup or entities in it are rendered rather than
        // shown raw. The stored value is a Spanned, which Sorter turns back into plain text for
        // comparing.
        val title: Spanned = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)

        item[TITLE] = title
        text = book.getString(AUTHOR)
        item[AUTHOR] = text
        text = book.getString(UID)
        item[UID] = text
        return item
    }

    /**
     * Selecting the library tab marks it selected, clears the archive tab and finishes this
     * activity. Selecting the archive tab only updates which tab is marked, and any other view is
     * ignored.
     */
    fun toggleLibraryArchive(clickedElement: View) {
        if (clickedElement.id == R.id.library_show_archive) {
            clickedElement.isSelected = true
            (findViewById<View>(R.id.library_show_library)).isSelected = false
        } else if (clickedElement.id == R.id.library_show_library) {
            clickedElement.isSelected = true
            (findViewById<View>(R.id.library_show_archive)).isSelected = false
            this.finish()
        } else {
            return
        }
    }

    /**
     * Compares two rows by title or author, depending on orderBy, ignoring case.
     */
    inner class Sorter : Comparator<Map<String, CharSequence>> {
        override fun compare(
            lhs: Map<String, CharSequence>,
            rhs: Map<String, CharSequence>
        ): Int {
            var lhsValue: CharSequence? = ""
            var rhsValue: CharSequence? = ""
            if (orderBy == ORDER_TITLE) {
                lhsValue = lhs[TITLE]
                rhsValue = rhs[TITLE]
            } else if (orderBy == ORDER_AUTHOR) {
                lhsValue = lhs[AUTHOR]
                rhsValue = rhs[AUTHOR]
            }
            // For example, "abc" against "Abd" compares as "abc" against "abd" and gives a
            // negative result. If either row lacks the key, or orderBy has some other value, the
            // rows count as equal.
            if (lhsValue != null && rhsValue != null) return lhsValue.toString().compareTo(
                rhsValue.toString(), true
            )
            return 0
        }
    }

    companion object {
        private const val TAG = "ARK.[ArchiveActivity]"

        // String keys
        private const val ARCHIVE_ORDER = "archive_order"
        private const val TITLE = "title"
        private const val AUTHOR = "author"
        private const val UID = "uid"
        private const val FORMAT = "format"

        // Order options
        private const val ORDER_TITLE = 0
        private const val ORDER_AUTHOR = 1

        // The current number of downloads
        private var noOfCurrentDownloads = 0
    }
}
