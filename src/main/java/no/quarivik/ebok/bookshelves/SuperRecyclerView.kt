/*
 * Shows a vertical list of bookshelf rows, each row hosting its own BookshelfRecyclerView bound to
 * one BookshelfAdapter taken from the shared elements list, and builds recommendation rows from a
 * JSON payload. updateRecsAdapters fills recommendationsAdapters, but those rows appear only once
 * updateElementsVisibility or adjustVisibleRecommendations copies them into elements, which the
 * inner SuperRecyclerViewAdapter reads by position. Every change to elements is paired with a
 * notify call on that adapter so row positions stay in step with the list. Row clicks open book
 * actions or details and record recommendation clicks through an ExposureAndClickTracker, whose
 * events reportExposures hands to the application.
 */
package no.quarivik.ebok.bookshelves

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.adobe.reader.ReaderMainActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

import kotlin.math.max

import no.quarivik.ebok.ArkLeserApplication
import no.quarivik.ebok.BookDetailsActivity
import no.quarivik.ebok.R
import no.quarivik.ebok.customGuiComponents.IoobeInterceptorRecyclerView
import no.quarivik.ebok.customGuiComponents.ItemClickSupport
import no.quarivik.ebok.util.ExposureAndClickTracker
import no.quarivik.ebok.util.HLog

import org.json.JSONArray
import org.json.JSONException

/**
 * The init block installs SuperRecyclerViewAdapter as this list's adapter, so which rows are shown
 * is controlled by editing elements through the methods below.
 */
class SuperRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : IoobeInterceptorRecyclerView(context, attrs, defStyle) {
    /**
     * A standalone State handed to the inner layout managers by the arrow handlers; no layout pass
     * in this class fills it.
     */
    private val state = RecyclerView.State()
    /**
     * Row order of the outer list: index N here is row N in SuperRecyclerViewAdapter.
     * Copy-on-write makes the for-loops below iterate a snapshot, so adding or removing rows while
     * iterating does not throw ConcurrentModificationException.
     */
    private val elements : MutableList<BookshelfAdapter> = CopyOnWriteArrayList()
    /**
     * Recommendation rows built by updateRecsAdapters; an adapter here is on screen only while it
     * is also present in elements.
     */
    private val recommendationsAdapters : MutableList<RecommendationsAdapter> = CopyOnWriteArrayList()
    /**
     * Private and assigned once, never set to null in this class, so the !! calls below always
     * find an adapter.
     */
    private var superAdapter : SuperRecyclerViewAdapter? = SuperRecyclerViewAdapter()
    /**
     * Collects exposure and click events; assigned in the init block.
     */
    private val ecTracker : ExposureAndClickTracker
    companion object {
        private const val TAG = "ARK.[SuperRecyclerView]"
        /**
         * Payload that limits a rebind to the row heading, handled by the three-argument
         * onBindViewHolder.
         */
        private const val BINDER_UPDATE_HEADING_ONLY = "update_heading_only"
    }

    /**
     * Returns true when recommendations are due for a new fetch: either no recommendation row with
     * books is on screen, or the stored interval has passed since the fetch time saved by
     * updateRecsAdapters.
     */
    fun shouldUpdateRecommendations() : Boolean {
        // removeAll works on a copy, so nothing shared changes; it returns true only if at least
        // one recommendations adapter is currently in elements. That and a non-empty
        // RecommendationsAdapter in elements must both hold to count as having recommendations.
        val anyRecommendations = ArrayList(recommendationsAdapters).removeAll(elements) && elements.any { it is RecommendationsAdapter && it.itemCount > 0 }
        if(!anyRecommendations)
            return true // we do not have any
        // If we have recommendations, check if the per-device timer/interval has expired
        val prefs = context.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE)
        // Default interval is one day: 1000*60*60*24 = 86,400,000 ms.
        val recommendationsUpdateIntervalMs = prefs.getLong("recommendationsUpdateInterval", 1000L*60*60*24)
        // With no stored fetch time the value 1 ms after the epoch is used, so the expiry check
        // below passes at once.
        val recommendationsLastUpdated = prefs.getLong("recommendations_last_updated_temp_field", 1L)
        // Expiry is last fetch plus interval; for a fetch at time T with the default interval,
        // this returns true only after T + 86,400,000 ms.
        val lastUpdatedDate = Date(recommendationsLastUpdated + recommendationsUpdateIntervalMs)
        val now = Date()
        return now.after(lastUpdatedDate)
    }

    /**
     * Rebuilds recommendationsAdapters from a JSON array of entries, each holding a
     * recommendations array of sections with title, sourceTitle and recommended books. elements is
     * not touched here, so the new rows appear only after updateElementsVisibility or
     * adjustVisibleRecommendations runs.
     */
    fun updateRecsAdapters(recs : JSONArray?) {
        // A null payload leaves both the stored fetch time and the current adapters as they are.
        if(recs == null)
            return
        // Update the time of last fetch of recommendations
        val prefs = context.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE)
        val edit = prefs.edit()
        // The fetch time is stored before any validation, so even a rejected or malformed payload
        // restarts the interval checked by shouldUpdateRecommendations.
        edit.putLong("recommendations_last_updated_temp_field", System.currentTimeMillis()).apply()

        // Clear any old recs adapters
        recommendationsAdapters.clear()

        // An array of three or more entries is rejected as a whole, leaving
        // recommendationsAdapters empty because it was cleared just above.
        if(recs.length() > 2) {
            // Sanity check - we shouldn't serve more than two
            return
        }
        for (i in 0 until recs.length()) {
            // A parsing problem only skips the rest of this entry
            try {
                // A missing or non-array recommendations field yields an empty array, so the entry
                // adds no sections. getJSONObject(i) throws if entry i is not an object, and the
                // catch below then skips that entry.
                val recsList = recs.getJSONObject(i).optJSONArray("recommendations") ?: JSONArray()
                // Create the different recommendations adapters
                for (j in 0 until recsList.length()) {
                    val section = recsList.getJSONObject(j)
                    var title = section.optString("title")
                    var promoteToFirst = false
                    // This match is exact and case-sensitive, unlike the two trimmed, lower-cased
                    // checks below; the source title is placed into the localized format string.
                    if(title == "Because you read") {
                        val sourceTitle = section.optString("sourceTitle")
                        title = resources.getString(R.string.rec_because_you_read_fill_in_title).format(sourceTitle)
                    }
                    // An empty or missing title gets a fixed placeholder.
                    if(title == "")
                        title = "Section title" // Should not happen, we should have a title
                    // Leading and trailing characters up to the space code are trimmed and the
                    // text lower-cased first, so " Recommended Books For You " also matches.
                    if(title.lowercase(Locale.getDefault()).trim { it <= ' ' } == "recommended books for you") {
                        // Only showOutsideHomeScreen is set from this; the row's position is
                        // decided where it is added to elements.
                        promoteToFirst = true
                        title = resources.getString(R.string.rec_recommended_books_for_you)
                    }
                    if(title.lowercase(Locale.getDefault()).trim { it <= ' ' } == "recommended for you in") {
                        val sourceTitle = section.optString("sourceTitle")
                        title = resources.getString(R.string.rec_recommended_for_you_in_fill_in).format(sourceTitle)
                    }
                    val adapter = RecommendationsAdapter(title)
                    adapter.showOutsideHomeScreen = promoteToFirst
                    // A section without a recommended array is dropped: the adapter built above is
                    // never added. A section whose books all fail to parse or lack IDs is still
                    // added, with no items.
                    val recommended = section.optJSONArray("recommended")
                    if (recommended == null) {
                        continue
                    }
                    // Each book is parsed on its own: a bad record is logged and skipped without
                    // affecting the rest of the section.
                    for (k in 0 until recommended.length()) {
                        var newEntry: BookRecord? = null
                        try {
                            val jsonObject = recommended.getJSONObject(k)
                            newEntry = BookRecord.fromJson(jsonObject)

                        } catch (e: JSONException) {
                            Log.w(TAG, "Problems parsing json: " + e.localizedMessage)
                            Log.w(TAG, "Incoming: " + recommended.opt(k), e)
                        }

                        if (newEntry != null) {
                            // Books without an enklID are left out of the row.
                            if (newEntry.enklID.isEmpty()) {
                                HLog.w(TAG, "We do not have an ID for download of \"${newEntry.title}\", skipping ...")
                            } else {
                                adapter.addRecord(newEntry)
                            }
                        }
                    }
                    // Add this adapter to the list of recommendations adapters
                    recommendationsAdapters.add(adapter)
                }

            } catch (ex : JSONException) {
                // A section that is not an object ends this entry; sections already added from it
                // are kept, and the loop moves on to the next entry. A NullPointerException is
                // handled the same way.
                Log.w(TAG, "Problems parsing json: " + ex.localizedMessage, ex)
            } catch (ex : NullPointerException) {
                Log.w(TAG, "Problems parsing json: " + ex.localizedMessage, ex)
            }
        }
    }

    /**
     * Scrolls a row back, using the arrow's parent ConstraintLayout to find that row's inner
     * shelf. The target is the layout position of the first attached child, passed with the flag
     * false; a row with no shelf or no children is left alone.
     */
    fun leftArrowClick(view: View) {
        val parent = view.parent as ConstraintLayout
        // This function should be called from a parent viewgroup, the arrows to scroll will belong to itself one level down
        val innerViewGroup = parent.findViewById<BookshelfRecyclerView>(R.id.hscroller_contents) ?: return
        val firstItem = innerViewGroup.getChildAt(0) ?: return
        // Nullable cast: a shelf without a layout manager skips the scroll, but a layout manager
        // of another type throws ClassCastException.
        val layoutManager = innerViewGroup.getLayoutManager() as BookshelfRecyclerView.SnappyScrollingLinearLayoutManager?
        layoutManager?.let {
            layoutManager.smoothScrollToPosition(innerViewGroup, state, innerViewGroup.getChildLayoutPosition(firstItem), false)

            // Fix arrows appearance
            innerViewGroup.setArrowVisibility()
        }
    }

    /**
     * Counterpart of leftArrowClick: the target is the layout position of the last attached child,
     * passed with the flag true.
     */
    fun rightArrowClick(view: View) {
        val parent = view.parent as ConstraintLayout
        // This function should be called from a parent viewgroup, the arrows to scroll will belong to itself one level down
        val innerViewGroup = parent.findViewById<BookshelfRecyclerView>(R.id.hscroller_contents) ?: return
        val layoutManager = innerViewGroup.getLayoutManager()
        layoutManager?.let {
            // With no children, childCount - 1 is -1, getChildAt returns null and the click is
            // ignored.
            val lastFullyVisibleView = innerViewGroup.getChildAt(layoutManager.childCount - 1) ?: return
            val index = innerViewGroup.getChildLayoutPosition(lastFullyVisibleView)
            (layoutManager as BookshelfRecyclerView.SnappyScrollingLinearLayoutManager).smoothScrollToPosition(innerViewGroup, state, index, true)

            // Fix arrows appearance
            innerViewGroup.setArrowVisibility()
        }
    }

    /**
     * Scrolls the shelf in the outer list's first row back to its position 0; nothing happens if
     * the outer list has no layout manager, row 0 is not currently laid out, or its content view
     * is not a RecyclerView.
     */
    fun scrollTopRowToLeftmostPositionToFocusElement0() {
        if(layoutManager == null)
            return
        val viewGroup = layoutManager!!.findViewByPosition(0) ?: return
        val topRow = viewGroup.findViewById<View>(R.id.hscroller_contents)
        if(topRow is RecyclerView) {
            topRow.smoothScrollToPosition(0)
        }
    }

    /**
     * Puts the given adapter back at the top if it is missing, then scrolls the outer list to that
     * row; a null adapter or one already present changes nothing. Synchronized with
     * updateElementsVisibility, so the two cannot edit elements at the same time.
     */
    @Synchronized
    fun ascertainLastReadAndLastBoughtVisibility( lastReadAndLastBoughtAdapter : OwnedBooksAdapter?) {
        if(lastReadAndLastBoughtAdapter == null)
            return
        if(!elements.contains(lastReadAndLastBoughtAdapter)) {
            elements.add(0, lastReadAndLastBoughtAdapter)
            this.superAdapter!!.notifyItemInserted(0)
            smoothScrollToPosition(0)
        }
    }

    /**
     * Rebuilds elements from scratch: the last-read row first, then on other screens the two
     * owned-book rows if they have books, then each recommendation row with books that is allowed
     * on this screen. Each recommendation adapter is switched to the opposite of audio before its
     * row is considered.
     */
    @Synchronized
    fun updateElementsVisibility(
            lastReadAndLastBoughtAdapter : BookshelfAdapter,
            noExcerptsOwnedBooksAdapter : BookshelfAdapter,
            excerptsOnlyOwnedBooksAdapter : BookshelfAdapter,
            homeScreen : Boolean, audio: Boolean) {
        elements.clear() // TODO This is maybe harsh
        // Ensure the last read & last bought is included
        elements.add(0, lastReadAndLastBoughtAdapter)
        // One full refresh covers both the clear and the first row; the following additions are
        // reported one by one at the end of the list.
        this.superAdapter!!.notifyDataSetChanged()

        if(!homeScreen) {
            // When we're _not_ passing #homeScreen, we should add the other shown elements
            if (noExcerptsOwnedBooksAdapter.itemCount > 0 && elements.add(noExcerptsOwnedBooksAdapter))
                this.superAdapter!!.notifyItemInserted(elements.lastIndex)
            if (excerptsOnlyOwnedBooksAdapter.itemCount > 0 && elements.add(excerptsOnlyOwnedBooksAdapter))
                this.superAdapter!!.notifyItemInserted(elements.lastIndex)
        }

        for (recsAdapter in recommendationsAdapters) {
            // The display type is applied before itemCount is read on the next line.
            recsAdapter.setDisplayTypeWrittenBooks(!audio)
            val adapterIsVisible = recsAdapter.itemCount > 0 // TODO If no adapters are visible, we could hide the SuperRecyclerView :)
            if(!adapterIsVisible)
                continue
            // Example: on another screen, a row with books but showOutsideHomeScreen false is left
            // out, while one marked in updateRecsAdapters is appended.
            if (!homeScreen && !recsAdapter.showOutsideHomeScreen)
                continue // skip this recs adapter if we're not on the front page, and it shouldn't show elsewhere
            if (elements.add(recsAdapter))
                this.superAdapter!!.notifyItemInserted(elements.lastIndex)
        }
    }

    /**
     * Switches every row between audio and written books: an adapter whose showWrittenBooks equals
     * audio is in the wrong mode, so it is flipped to !audio and fully rebound. For audio = true,
     * a row showing written books is set to false; rows already showing audio are untouched.
     */
    fun toggleAudio( audio: Boolean) {
        for(adapter in elements) {
            if(adapter.showWrittenBooks == audio) {
                adapter.setDisplayTypeWrittenBooks(!audio)
                // Force rebind hack
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Brings recommendation rows in line with the screen and book type without rebuilding
     * elements. Each adapter first gets the requested display type; then an empty adapter is
     * removed, a non-empty one is appended on the home screen if absent, and elsewhere it is
     * removed or appended according to showOutsideHomeScreen. Appended rows always go to the end,
     * after rows already present.
     */
    fun adjustVisibleRecommendations( homeScreen: Boolean, displayWrittenTextBooks: Boolean) {
        for(recsAdapter in recommendationsAdapters) {
            if(recsAdapter.showWrittenBooks != displayWrittenTextBooks) {
                recsAdapter.setDisplayTypeWrittenBooks(displayWrittenTextBooks)
                // Force rebind hack/fix
                recsAdapter.notifyDataSetChanged()
            }
            //  Add and remove adapters
            if (recsAdapter.itemCount < 1) {
                // Remove adapter from view
                val removeAt = elements.indexOf(recsAdapter)
                // The index is taken before removal for the notify call; if the adapter was not in
                // elements, remove returns false and no notification is sent.
                if (elements.remove(recsAdapter))
                    this.superAdapter!!.notifyItemRemoved(removeAt)
            } else if(homeScreen) {
                // If adapter contains, do nothing, else insert
                if (!elements.contains(recsAdapter) && recsAdapter.itemCount > 0) {
                    if (elements.add(recsAdapter))
                        this.superAdapter!!.notifyItemInserted(elements.lastIndex)
                }
            } else {
                // Outside the home screen, a shown row without showOutsideHomeScreen is removed,
                // and a missing non-empty row with it is appended.
                if(elements.contains(recsAdapter) && !recsAdapter.showOutsideHomeScreen) {
                    // Remove the adapter from the view
                    val removeAt = elements.indexOf(recsAdapter)
                    elements.remove(recsAdapter)
                    this.superAdapter!!.notifyItemRemoved(removeAt)
                    HLog.d(TAG, "We should have removed a recommendation!")
                } else if (!elements.contains(recsAdapter) && recsAdapter.showOutsideHomeScreen && recsAdapter.itemCount > 0) {
                    if (elements.add(recsAdapter))
                        this.superAdapter!!.notifyItemInserted(elements.lastIndex)
                }
            }
        }
    }

    /**
     * Forwards one event to the tracker; any null argument throws NullPointerException at the !!
     * checks before the tracker is reached, and JSONException from the tracker propagates to the
     * caller.
     */
    @Throws(JSONException::class)
    fun addClickExposeEvent(type: String?, entityID: String?, origin: String?) {
        ecTracker.addClickExposeEvent(type!!, entityID!!, origin!!)
    }

    fun reportExposures() {
        // The application context must be an ArkLeserApplication, otherwise the cast throws
        // ClassCastException.
        ecTracker.reportExposures(context.applicationContext as ArkLeserApplication)
    }

    /**
     * Runs after the property initializers above, so elements and superAdapter already exist when
     * the adapter is installed.
     */
    init {
        super.setAdapter(superAdapter)
        ecTracker = ExposureAndClickTracker()
    }

    /**
     * Maps each entry of elements to one row whose view holds a heading and an inner
     * BookshelfRecyclerView bound to that entry. Type 1 is used for recommendation and unknown
     * adapters; other types come from OwnedBooksAdapter.getItemViewType, and binding treats 2, 3
     * and 4 as shelf rows, with 3 and 4 laid out as grids.
     */
    inner class SuperRecyclerViewAdapter : RecyclerView.Adapter<SuperRecyclerViewAdapter.ViewHolder>() {
        private val TAG = "ARK.[rmvAdapter]"

        /**
         * Rejects any row view whose root is not a ConstraintLayout by throwing, so the binders
         * can rely on that layout.
         */
        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            var title: String?

            init {
                if(v !is ConstraintLayout) {
                    Log.e(TAG, "We got a view that is not an instance of ConstraintLayout.  ¡Es un escandalo!")
                    throw RuntimeException("This ViewHolder can only handle ConstraintLayout elements (but got an instance of ${v.javaClass.canonicalName})")
                }
                title = null
            }
        }

        /**
         * Every type uses the same row layout, and type 2 alone gets the LightGrey1 background.
         * Holders are reused only within their view type, so this background set at creation stays
         * with type-2 rows.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.library_horizontal_scroll_element, parent, false)
            if (viewType == 2) {
                // This one needs to be colored to look different to the rest
                v.setBackgroundColor(resources.getColor(R.color.LightGrey1))
            }
            return ViewHolder(v)
        }

        // just update the heading with the news, without interfering with the RecyclerView(s) content
        override fun onBindViewHolder(holder : ViewHolder, position: Int, payloads : MutableList<Any>) {
            // With the heading-only payload, only the TextView is refreshed and the inner shelf
            // keeps its adapter and layout manager; any other payload, or none, falls through to
            // the full bind.
            if(payloads.contains(BINDER_UPDATE_HEADING_ONLY) && holder.itemView is ConstraintLayout) {
                val adapter = elements[position]
                // An empty adapter is only expected for view type 2
                if (adapter.itemCount == 0 && holder.itemViewType != 2) {
                    Log.e(TAG, "### IMPOSSIBLE! Empty adapter: " + adapter.heading)
                }
                val heading = holder.itemView.findViewById<View>(R.id.hscroller_heading)
                if(heading is TextView) {
                    heading.text = adapter.heading
                }
                return
            }
            this.onBindViewHolder(holder, position)
        }

        /**
         * Full bind: sets the heading, then wires the inner shelf to elements[position] and
         * installs click handling according to the row's view type. Adapter and listeners are set
         * on every bind, since a recycled holder may have shown a different row before.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val viewGroup = holder.itemView
            if(viewGroup is ConstraintLayout) {
                val adapter = elements[position]
                // An empty adapter is only expected for view type 2
                if (adapter.itemCount == 0 && holder.itemViewType != 2) {
                    Log.e(this.TAG, "### IMPOSSIBLE! Empty adapter: " + adapter.heading)
                }
                val heading = viewGroup.findViewById<View>(R.id.hscroller_heading)
                if(heading is TextView) {
                    heading.text = adapter.heading
                }
                if (holder.itemViewType == 2 || holder.itemViewType == 4 || holder.itemViewType == 3) {
                    val innerViewGroup = viewGroup.findViewById<View>(R.id.hscroller_contents)
                    if (innerViewGroup is BookshelfRecyclerView) {
                        val recyclerView = innerViewGroup
                        recyclerView.setHasFixedSize(true)
                        recyclerView.adapter = adapter
                        if(holder.itemViewType == 3 || holder.itemViewType == 4) {
                            // This is a vertical recyclerView
                            // Number of columns (numCols) needs to be set in the layout manager
                            // for this to work, this number needs to be dependent on the width of
                            // this view (which cannot be known for sure at this time) and the column
                            // width
                            val numCols = if(recyclerView.columnWidth > 0) {
                                // Columns come from the outer list's measured width: 1080 px over
                                // a column width of 250 gives 4, and a width below one column
                                // gives 0, raised to 1. Before measuring, measuredWidth is 0,
                                // which also yields 1.
                                max(1, this@SuperRecyclerView.measuredWidth / recyclerView.columnWidth)
                            } else {
                                // we don't expect this
                                4
                            }
                            // A new grid layout manager replaces the previous one on each bind, so
                            // the column count follows the current width. Type 2 rows keep
                            // whatever layout manager the shelf already has.
                            recyclerView.layoutManager = this@SuperRecyclerView.IoobeInterceptorGridLayoutManager(innerViewGroup.context, numCols)
                            recyclerView.setArrowVisibility()
                        }

                        // Context and adapter types are checked once at bind time; the listener
                        // rechecks the adapter at click time, so a shelf whose adapter was later
                        // replaced by another type ignores the click.
                        if (context is ReaderMainActivity && recyclerView.adapter is OwnedBooksAdapter) {
                            val activity = context as ReaderMainActivity

                            // Clicks with no adapter, a non-OwnedBooksAdapter or a negative index
                            // do nothing; an index past the end raises IndexOutOfBoundsException,
                            // which is logged instead of crashing.
                            ItemClickSupport.addTo(innerViewGroup).setOnItemClickListener { recView, index, _ ->
                                if (recView.adapter == null) {
                                    // nop...
                                } else if (recView.adapter !is OwnedBooksAdapter) {
                                    // nop...
                                } else if (index < 0) {
                                    // nop...
                                } else {
                                    try {
                                        val book = (recView.adapter as OwnedBooksAdapter).getItem(index)
                                        // The index is passed as both position and id, with null
                                        // parent and view.
                                        activity.onItemClick(null, null, index, index, book);
                                    } catch (ex: IndexOutOfBoundsException) {
                                        Log.w(TAG, "Intercepted this exception:", ex)
                                    }
                                }
                            }.setOnItemLongClickListener { _,_,clickedView ->
                                activity.registerForContextMenu(clickedView)
                                // Returning true marks the long press as consumed once the context
                                // menu is open.
                                activity.openContextMenu(clickedView)
                                true
                            };


                        } else {
                            Log.e(TAG, "Cannot register click listener on books. Context must be the ReaderMainActivity (not ${this@SuperRecyclerView.context}), and adapter must be a OwnedBooksAdapter!")
                        }
                    }
                }
                else if (holder.itemViewType == 1) {
                    val innerViewGroup = viewGroup.findViewById<View>(R.id.hscroller_contents)
                    if (innerViewGroup is BookshelfRecyclerView) {
                        innerViewGroup.setHasFixedSize(true)
                        innerViewGroup.adapter = adapter
                        if (adapter is RecommendationsAdapter) {
                            // Recommendation clicks record a RECCLICK event with the book's isbn
                            // and origin, then open BookDetailsActivity with request code 1; long
                            // presses are consumed with no action.
                            ItemClickSupport.addTo(innerViewGroup).setOnItemClickListener { _, index, _ ->
                                if (context !is ReaderMainActivity)
                                    Log.e(TAG, "Cannot register click listener on books, context isn't the ReaderMainActivity!")
                                else if (index < 0) {
                                    Log.e(TAG, "We have a click support addition for element at an index<0. Would you believe it?")
                                    FirebaseCrashlytics.getInstance().log("We have a click support addition for element at an index<0. Would you believe it?")
                                } else {
                                    // If the lookup throws, recBookRecord stays null and the
                                    // details screen still opens, only without the book_record
                                    // extra; a JSONException from the tracker comes after the
                                    // lookup, so the extra is still added.
                                    var recBookRecord : BookRecord? = null
                                    try {
                                        recBookRecord = adapter.getItemAt(index)
                                        addClickExposeEvent("RECCLICK", recBookRecord.isbn, recBookRecord.origin)
                                    } catch (ex: IndexOutOfBoundsException) {
                                        Log.w(TAG, "Couldn't find book that was clicked on: " + ex.localizedMessage, ex)
                                    } catch (ex: JSONException) {
                                        Log.w(TAG, "Couldn't add click event: " + ex.localizedMessage, ex)
                                    }
                                    val rIntent = Intent(context, BookDetailsActivity::class.java)
                                    rIntent.putExtra("clickType", BookDetailsActivity.CLICK_TYPE_NOTHING)
                                    recBookRecord?.let { rIntent.putExtra("book_record", it) }
                                    // Start the detail book screen to show the details of the selected book
                                    (context as ReaderMainActivity).startActivityForResult(rIntent, 1)
                                }
                            }.setOnItemLongClickListener { _,_,_ ->
                                // swallow it
                                true
                            }
                        } else {
                            Log.e(TAG, "Cannot register click listener on recommendations, adapter isn't a RecommendationsAdapter!")
                        }
                    }
                }
                else {
                    Log.e(TAG, "How could we get this value? SuperRecyclerView reports a view with viewType "+holder.itemViewType+"!");
                }

            }
        }

        /**
         * Row count is the live size of elements, which is why each change to that list is
         * followed by a notify call.
         */
        override fun getItemCount(): Int {
            return this@SuperRecyclerView.elements.size
        }

        /**
         * Row type is decided by the adapter's class; for OwnedBooksAdapter the outer row position
         * is passed to that adapter's own getItemViewType and its answer is used for the whole
         * row.
         */
        override fun getItemViewType(position: Int): Int {
            return when(val adapterAtPosition = this@SuperRecyclerView.elements[position]) {
                is OwnedBooksAdapter -> {
                    adapterAtPosition.getItemViewType(position)
                }
                is RecommendationsAdapter -> {
                    // The return leaves the function directly; recommendation and unknown adapters
                    // both map to type 1 and are bound as recommendation rows.
                    return 1
                }
                else -> {
                    Log.w(TAG, "Returning recommendations as item view type for this unknown adapter: "+adapterAtPosition.javaClass.canonicalName)
                    return 1
                }
            }
        }

        override fun toString(): String {
            return "SuperRecyclerViewAdapter with ${this.itemCount} items"
        }
    }
}
