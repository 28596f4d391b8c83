/*
 * Shows the bookmarks stored for an audiobook in a list inside BookDetailsActivity, and lets the
 * user jump to one or delete it. onCreate takes the book record from the host activity.
 * onCreateView builds the list and calls reloadBookmarksIfRequired, which fills
 * mCurrentBookmarkList from the database through getBookmarksFromDB and attaches the adapter. The
 * inner adapter reads that shared list. Tapping a row hands the bookmark's start location back to
 * the activity. Deleting runs on a background pool: it removes the local row, posts a reload to
 * the list view, then asks the server to delete the annotation. mbShouldReload gates reloads, so
 * the list is read again only after a deletion sets it.
 */
package no.quarivik.ebok.fragments

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import com.adobe.reader.ReaderApp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import no.quarivik.ebok.AnnotationsUtility
import no.quarivik.ebok.ArkLeserApplication
import no.quarivik.ebok.BookDetailsActivity
import no.quarivik.ebok.R
import no.quarivik.ebok.bookshelves.AudiobookBookmark
import no.quarivik.ebok.bookshelves.BookRecord
import no.quarivik.ebok.util.HLog
import no.quarivik.ebok.util.LibraryDatabaseRoutines

class AudiobookBookmarksViewFragment : Fragment() {

    private var mBookmarksListView: ListView? = null
    private var mCurrentActionMode: ActionMode? = null

    /**
     * True at start so the first reload reads the database; cleared after a load that had a
     * record, and set again only by a deletion.
     */
    private var mbShouldReload: Boolean = true
    private var mBookmarkViewListAdapter: BookmarkViewListAdapter? = null

    /**
     * Its fileName is the key getBookmarksFromDB uses to look up bookmark rows.
     */
    var currentRecord: BookRecord? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The `as` cast throws if the fragment is hosted by any activity other than
        // BookDetailsActivity.
        val hostingActivity = activity as BookDetailsActivity
        currentRecord = hostingActivity.bookRecord
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val fragmentView = inflater.inflate(R.layout.fragment_bookmarks, container, false)

        val listView = fragmentView.findViewById<ListView>(R.id.bookmarksListView)
        // The ListView shows this view instead of rows whenever the adapter count is 0.
        listView.emptyView = fragmentView.findViewById(R.id.emptyList)

        mBookmarksListView = listView

        mBookmarkViewListAdapter = BookmarkViewListAdapter()


        // Needed so the long-click handler's openContextMenu can show a menu for the rows.
        if (activity != null) {
            activity!!.registerForContextMenu(mBookmarksListView)
        }

        // Loads only because mbShouldReload is still set; when it is already false, this call does
        // nothing.
        reloadBookmarksIfRequired()


        return fragmentView
    }

    override fun onDestroy() {
        super.onDestroy()

        HLog.d(TAG, "onDestroy in AudiobookBookmarksViewFragment ...")
    }

    /**
     * Returns an empty list when the fragment has no context or no record; otherwise each database
     * row becomes one AudiobookBookmark, kept in the order the query returned.
     */
    fun getBookmarksFromDB(): List<AudiobookBookmark> {
        val result: MutableList<AudiobookBookmark> = mutableListOf()

        val context = this.context ?: return result

        if (currentRecord == null) {
            Log.w(TAG, "This is meant to be impossible: currentRecord is null!")
            return result
        }

        val bookmarkRows =
            LibraryDatabaseRoutines.getBookmarksFromFilename(currentRecord!!.fileName, context)

        for (contentValues in bookmarkRows) {
            val theBookmark = AudiobookBookmark.fromContentValues(contentValues)
            result.add(theBookmark)
        }
        return result
    }

    /**
     * Must run after onCreateView, because it dereferences the list view and adapter with !!. With
     * no record the flag stays set, so the next call tries again, and the list is left empty.
     */
    fun reloadBookmarksIfRequired() {
        if (mbShouldReload) {
            if (currentRecord != null) {
                mCurrentBookmarkList.clear()
                mCurrentBookmarkList.addAll(getBookmarksFromDB())
                mbShouldReload = false
            } else {
                Log.e(TAG, "Hey! We have no book record here!")
                mCurrentBookmarkList.clear()
            }
            // The adapter is reassigned and notified so that every visible row rebinds to the new
            // list contents.
            mBookmarksListView!!.adapter = mBookmarkViewListAdapter
            mBookmarkViewListAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Backing list shared with the adapter. It is only changed here in reloadBookmarksIfRequired,
     * which runs from onCreateView or from a runnable posted to the list view.
     */
    private val mCurrentBookmarkList = mutableListOf<AudiobookBookmark>()

    /**
     * Deletes by adapter position; does nothing if the view and adapter were never created.
     */
    fun deleteBookmark(positionInAdapter: Int) {
        mBookmarkViewListAdapter?.deleteBookmark(positionInAdapter)
    }

    inner class BookmarkViewListAdapter : BaseAdapter() {
        /**
         * One listener is shared by all rows; it finds each row's bookmark through the ViewHolder
         * stored in the view tag.
         */
        private val mRowClickListener: ListViewRowClickListener = ListViewRowClickListener()

        override fun getCount(): Int {
            return mCurrentBookmarkList.size
        }

        override fun getItem(position: Int): AudiobookBookmark {
            return mCurrentBookmarkList[position]
        }

        /**
         * The start location goes through Float and then Int, so any fraction is dropped: 125.7
         * becomes "125". Any exception, such as a tag that is not a ViewHolder, is logged rather
         * than thrown. The activity is finished only if it is a BookDetailsActivity.
         */
        private fun navigateToBookmark(v: View) {
            ReaderApp.runOnUiThread(Runnable {
                try {
                    val currentViewHolder: Any = v.getTag()
                    val currentItem: AudiobookBookmark =
                        (currentViewHolder as ViewHolder).item

                    val hostingActivity = activity
                    if (hostingActivity != null) {
                        if (hostingActivity is BookDetailsActivity) {
                            hostingActivity
                                .returnLocationAndFinish(
                                    currentItem.startLocation.toFloat().toInt().toString()
                                )
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Exception in AudiobookBookmarksViewFragment.navigateToBookmark()", e)
                }
            })
        } // end navigateToBookmark()

        /**
         * Throws if the position is outside the current list.
         */
        fun deleteBookmark(position: Int) {
            deleteBookmark(mCurrentBookmarkList[position])
        }

        private fun deleteBookmark(v: View) {
            val currentViewHolder: Any = v.getTag()
            val currentItem: AudiobookBookmark = (currentViewHolder as ViewHolder).item
            deleteBookmark(currentItem)
        }

        /**
         * Runs off the main thread. The delete JSON is built first, and the local row is removed
         * only if a URI is found for the uid. The reload is posted to the list view so it runs on
         * the UI thread. The server call comes last, and a failure there is only logged; the local
         * removal is not undone.
         */
        private fun deleteBookmark(audiobookBookmark: AudiobookBookmark) {
            ArkLeserApplication.cachedThreadPool.execute({
                val application = ReaderApp.getAppContext() as ArkLeserApplication

                val resultJSON = AnnotationsUtility.generateDeleteAnnotationForBookmark(
                    audiobookBookmark.uid, application
                )

                val bookmarkUri = AnnotationsUtility.getBookmarkUriWithUid(
                    audiobookBookmark.uid, application
                )
                if (bookmarkUri != null) {
                    application.contentResolver.delete(bookmarkUri, null, null)
                }

                // Null if the view was never created, and then no reload happens.
                val parent = mBookmarksListView
                if (parent != null) {
                    parent.post(Runnable {
                        mbShouldReload = true
                        reloadBookmarksIfRequired()
                    })
                }

                if (application.serverAccess.deleteAnnotationForBook(resultJSON, application)) {
                    // All is well
                } else {
                    Log.w(TAG, "Couldn't delete this bookmark: " + audiobookBookmark)
                }
            })
        }

        /**
         * New cells get the shared listener and a ViewHolder in their tag, which is how the click
         * handlers find their bookmark. Recycled cells reuse the holder found in the tag.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var currentView: View? = convertView
            val holder: ViewHolder

            if (currentView == null) {
                currentView = View.inflate(
                    activity, R.layout.bookmark_list_cell, null
                )
                holder = ViewHolder(getItem(position), currentView)
                currentView.setOnLongClickListener(mRowClickListener)
                currentView.setOnClickListener(mRowClickListener)
                currentView.tag = holder
            } else {
                holder = currentView.tag as ViewHolder
            }
            // Rebinding on every call is required because a recycled cell still shows the bookmark
            // it last displayed; the item setter also refreshes the views.
            holder.item = mCurrentBookmarkList[position]

            return currentView!!
        }

        /**
         * The position doubles as the id, so ids shift after a deletion.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }


        /**
         * Looks up the cell's child views once in init and redraws them from the current bookmark
         * in refresh.
         */
        inner class ViewHolder(bookmark: AudiobookBookmark, itemView: View) {

            private val mainBookmarkTextView: TextView
            private val mPageNumberTextView: TextView

            private val dateLastModifiedView: TextView
            private val bookmarkTypeView: TextView
            private val dogEar: ImageView
            /**
             * The dog ear's own background is captured here so "bookmark" rows can restore it
             * after a recycled cell was tinted for a highlight.
             */
            private val dogEarBackground: Drawable?

            private var audiobookBookmark: AudiobookBookmark


            var item: AudiobookBookmark
                get() = audiobookBookmark
                set(bookmark) {
                    this.audiobookBookmark = bookmark

                    refresh()
                }

            private fun refresh() {
                val formatter = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())

                dateLastModifiedView.text =
                    formatter.format(Date(audiobookBookmark.dateLastModified))

                // "bookmark" shows the dog ear and a time, and "highlight" shows a tint and text.
                // Any other type only hides and tints the dog ear, leaving the type label and main
                // text as they were before.
                if (audiobookBookmark.bookmarkType == "bookmark") {
                    dogEar.imageAlpha = 0xff
                    dogEar.background = dogEarBackground
                    bookmarkTypeView.text = bookmarkTypeView.context.getString(R.string.bookmark_noun)



                    // The page number holds the position in seconds; show it as hours, minutes and seconds
                    val pageNumber = audiobookBookmark.pageNumber
                    // Example: pageNumber 3725 gives seconds 3725%60=5, minutes 62%60=2 and hours
                    // 62/60=1.
                    val seconds: Int = (pageNumber%60).toInt()
                    val minutes: Int = (pageNumber/60).toInt() % 60
                    val hours: Int = (pageNumber/60).toInt() / 60

                    // The format string receives hours, minutes and seconds in that order.
                    val title = bookmarkTypeView.context.getString(R.string.progress_representation)
                            .format(hours, minutes, seconds)
                    mainBookmarkTextView.text = title


                } else {
                    // Hide the dog ear image and tint its background instead
                    dogEar.imageAlpha = 0x00
                    dogEar.background = ResourcesCompat.getDrawable(
                        mainBookmarkTextView.resources, R.color.textHighlightColor, null
                    )
                    if (audiobookBookmark.bookmarkType == "highlight") {
                        bookmarkTypeView.text = bookmarkTypeView.context.getString(R.string.highlight)

                        // A blank note shows the highlighted content on the note colour.
                        // Whitespace runs collapse, so "  a\n\n b " becomes "a b".
                        if (audiobookBookmark.note.isBlank()) {
                            dogEar.background = ResourcesCompat.getDrawable(
                                mainBookmarkTextView.resources,
                                R.color.textHighlightNoteColor, null
                            )
                            // Collapse all whitespace to single spaces
                            // (to avoid displaying erroneous line breaks with xml:space="preserve")

                            mainBookmarkTextView.text = audiobookBookmark.content.trim { it <= ' ' }.replace("\\s+".toRegex(), " ")
                        } else {
                            // Collapse all whitespace to single spaces
                            // (to avoid displaying erroneous line breaks with xml:space="preserve")
                            mainBookmarkTextView.text = audiobookBookmark.note.trim { it <= ' ' }.replace("\\s+".toRegex(), " ").replaceFirst("Note:".toRegex(), "")
                            // The note text replaces the content, and the label changes from
                            // highlight to notes. Only the first "Note:" is removed, after
                            // collapsing, so "Note:  hi\nthere" shows " hi there".
                            bookmarkTypeView.text = bookmarkTypeView.context.getString(R.string.notes)
                        }
                    }
                }

                // Shown for every bookmark type, under the seconds label set in init.
                mPageNumberTextView.text = audiobookBookmark.pageNumber.toInt().toString()
            }


            init {
                val ll: ViewGroup = itemView.findViewById(R.id.lytBookmarkItemCell)
                mainBookmarkTextView = ll.findViewById(R.id.lblContextText)
                mPageNumberTextView = ll.findViewById(R.id.textViewPageNum)

                dateLastModifiedView = ll.findViewById(R.id.bookmark_date_modified)
                bookmarkTypeView = ll.findViewById(R.id.bookmark_type)
                dogEar = ll.findViewById(R.id.bookmark_dogear)
                dogEarBackground = dogEar.background

                // Label the position as seconds rather than a page number
                val pageNumberLabelTextView = ll.findViewById<TextView>(R.id.bookmark_page_number_label)
                // If the layout has no such label, the safe call skips it.
                pageNumberLabelTextView?.text = bookmarkTypeView.context.getString(R.string.number_of_seconds_colon)


                // Assigned to the backing field directly, before refresh reads it.
                audiobookBookmark = bookmark
                refresh()
            }
        } // end class ViewHolder

        inner class ListViewRowClickListener : View.OnLongClickListener, View.OnClickListener {
            /**
             * Opens the context menu registered in onCreateView. Returning true consumes the long
             * press, so onClick does not also fire.
             */
            override fun onLongClick(view: View): Boolean {
                val hostingActivity = activity
                if (hostingActivity != null) {
                    hostingActivity.openContextMenu(view)
                }
                return true
            }

            /**
             * Ends any action mode before leaving for the bookmark's location.
             */
            override fun onClick(view: View) {
                if (mCurrentActionMode != null) {
                    mCurrentActionMode?.finish()
                    mCurrentActionMode = null
                }

                navigateToBookmark(view)
            }
        } // end class ListViewRowClickListener
    } // end class BookmarkViewListAdapter

    companion object {
        const val TAG = "ARK.[Aud.bkmViewFrgmnt]"
    }
}
