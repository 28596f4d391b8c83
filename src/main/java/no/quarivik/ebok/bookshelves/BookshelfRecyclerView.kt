/*
 * A horizontal book shelf list that installs its own LinearLayoutManager, whose smooth scroller
 * lands the target item at the start or end edge depending on a direction flag. After layout
 * passes and when scrolling comes to rest, it updates left and right arrow views found in its
 * ConstraintLayout parent. While dragging or settling, both arrows are hidden. When the adapter is
 * a RecommendationsAdapter, each completely visible item is reported as an exposure event through
 * the hosting activity whenever the list is idle or its bounds change. The column width is read
 * from the android:columnWidth attribute.
 */
package no.quarivik.ebok.bookshelves

import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.Log
import android.view.InflateException
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.adobe.reader.ReaderMainActivity
import no.quarivik.ebok.BookDetailsActivity
import no.quarivik.ebok.R
import org.json.JSONException

class BookshelfRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : RecyclerView(context, attrs, defStyle) {
    val state = State()
    /**
     * Pixel size from android:columnWidth; stays 0 with no attribute set, and becomes -1 when a
     * set is given without that attribute.
     */
    var columnWidth = 0

    /**
     * Layout manager installed by init; setArrowVisibility hides both arrows for any other layout
     * manager type.
     */
    inner class SnappyScrollingLinearLayoutManager(context: Context?, orientation: Int, reverseLayout: Boolean) : LinearLayoutManager(context, orientation, reverseLayout) {
        private val smoothScroller: LinearSmoothScroller
        /**
         * Persists between calls, so the three-argument smoothScrollToPosition reuses whatever
         * direction the last four-argument call chose.
         */
        var scrollLeft = false
        override fun smoothScrollToPosition(recyclerView: RecyclerView, state: State, position: Int) {
            smoothScroller.targetPosition = position
            startSmoothScroll(smoothScroller)
        }

        /**
         * Stores the direction before delegating, because the scroller's snap preference reads
         * scrollLeft only once the scroll runs.
         */
        fun smoothScrollToPosition(recyclerView: RecyclerView, state: State, position: Int, scrollLeft: Boolean) {
            this.scrollLeft = scrollLeft
            smoothScrollToPosition(recyclerView, state, position)
        }

        /**
         * An InflateException is logged and layout continues to the arrow update; an
         * IndexOutOfBoundsException ends the pass early, leaving the arrows as they were.
         */
        override fun onLayoutChildren(recycler: Recycler, state: State) {
            try {
                super.onLayoutChildren(recycler, state)
            } catch (e: InflateException) {
                Log.w(TAG, "Seems we have an InflateException here:")
                e.printStackTrace()
            } catch (e: IndexOutOfBoundsException) {
                Log.w(TAG, "An error was intercepted: " + e.localizedMessage)
                return
            }
            val layoutManager = this@BookshelfRecyclerView.layoutManager
            if (layoutManager != null) {
                if (this@BookshelfRecyclerView.childCount >= layoutManager.childCount) {
                    // setArrowVisibility looks the arrow views up in the parent, so they are
                    // refreshed only once a parent is attached.
                    if (this@BookshelfRecyclerView.parent as ConstraintLayout? != null) {
                        setArrowVisibility()
                    }
                }
            }
        }

        init {
            smoothScroller = object : LinearSmoothScroller(this@BookshelfRecyclerView.context) {
                // Delegates to the view's current layout manager; returning null for a non-linear
                // manager leaves the scroller without a direction to move in.
                override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
                    val layoutManager = this@BookshelfRecyclerView.layoutManager
                    return if (layoutManager is LinearLayoutManager) {
                        layoutManager.computeScrollVectorForPosition(targetPosition)
                    } else null
                }

                // Milliseconds per pixel, e.g. 50 / 480 dpi ≈ 0.104 ms, so scrolling 960 px takes
                // about 100 ms regardless of screen density.
                override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                    return MILLISECONDS_PER_INCH / displayMetrics.densityDpi
                }

                override fun getHorizontalSnapPreference(): Int {
                    // SNAP_TO_START aligns the target's left edge with the list's left edge;
                    // SNAP_TO_END aligns its right edge with the right edge.
                    return if (scrollLeft) SNAP_TO_START else SNAP_TO_END
                }
            }
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Exposures are recounted only when the view's bounds changed, not on every relayout.
        if (changed) {
            reportExposures()
        }
    }

    override fun onScrollStateChanged(state: Int) {
        val parent = parent as ConstraintLayout? ?: return
        if (childCount < 1) {
            return
        }
        // State 0 is RecyclerView's idle state; any other value means dragging or settling.
        when (state) {
            0 -> {
                // Idle

                reportExposures()
                setArrowVisibility()
            }
            else -> {
                // Dragging or settling
                parent.findViewById<View>(R.id.rightArrowLL).visibility = GONE
                parent.findViewById<View>(R.id.leftArrowLL).visibility = GONE
            }
        }
    }

    /**
     * Items that are only partly visible are never reported. With first 2 and last 4 completely
     * visible, items 2, 3 and 4 are each reported once per call, so the same item is reported
     * again on every idle or bounds change. A missing item stops the whole loop, while a
     * JSONException skips only that item.
     */
    private fun reportExposures() {
        val adapter = adapter
        if (adapter is RecommendationsAdapter) {
            val layoutManager = layoutManager as LinearLayoutManager? ?: return
            val firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition()
            val lastCompletelyVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition()
            // -1 means no item is completely visible, e.g. one item wider than the list.
            if (firstCompletelyVisibleItemPosition != -1 && lastCompletelyVisibleItemPosition != -1) {
                for (i in firstCompletelyVisibleItemPosition..lastCompletelyVisibleItemPosition) {
                    val itemAt: BookRecord
                    itemAt = try {
                        adapter.getItemAt(i)
                    } catch (e: IndexOutOfBoundsException) {
                        Log.w(
                                TAG, "Couldn't find book details to report about: " + e.localizedMessage, e)
                        return
                    }
                    try {
                        val ctx = context
                        if (ctx is ReaderMainActivity) {
                            ctx.libraryViewFragment!!.superRecyclerView
                                    .addClickExposeEvent(
                                            "RECEXPOSURE", itemAt.isbn, itemAt.origin
                                    )
                        } else if (ctx is BookDetailsActivity) {
                            ctx.addClickExposeEvent("RECEXPOSURE", itemAt.isbn, itemAt.origin)
                        }
                    } catch (e: JSONException) {
                        Log.w(TAG, "Couldn't add exposure event: " + e.localizedMessage, e)
                    }
                }
            }
        }
    }

    /**
     * Requires both arrow views to exist in the parent once the snapping layout manager is
     * installed, because only the fallback branch checks for null.
     */
    fun setArrowVisibility() {
        val parent = parent as ConstraintLayout? ?: return
        if (layoutManager !is SnappyScrollingLinearLayoutManager) {
            if (parent.findViewById<View>(R.id.rightArrowLL) != null) {
                parent.findViewById<View>(R.id.rightArrowLL).visibility = GONE
            }
            if (parent.findViewById<View>(R.id.leftArrowLL) != null) {
                parent.findViewById<View>(R.id.leftArrowLL).visibility = GONE
            }
            return
        }
        // Shows the right arrow while at least half an item remains past the visible end: offset
        // 0, extent 1000, range 1600 and child width 200 give 1000 <= 1500, so it is visible.
        if (getChildAt(0) != null &&
                computeHorizontalScrollOffset() + computeHorizontalScrollExtent() <=
                computeHorizontalScrollRange() - getChildAt(0).width / 2
        ) {
            parent.findViewById<View>(R.id.rightArrowLL).visibility = VISIBLE
        } else {
            parent.findViewById<View>(R.id.rightArrowLL).visibility = GONE
        }
        // The left arrow appears once scrolled at least half an item width, e.g. offset 100 or
        // more for 200-pixel children.
        if (getChildAt(0) != null && computeHorizontalScrollOffset() >= getChildAt(0).width / 2) {
            parent.findViewById<View>(R.id.leftArrowLL).visibility = VISIBLE
        } else {
            parent.findViewById<View>(R.id.leftArrowLL).visibility = GONE
        }
    }

    companion object {
        private const val TAG = "ARK.[BshlfRecyclerView]"
        private const val MILLISECONDS_PER_INCH = 50f
    }

    init {
        // Any layout manager assigned later replaces this one.
        layoutManager = SnappyScrollingLinearLayoutManager(context, HORIZONTAL, false)
        if (attrs != null) {
            val array = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.columnWidth))
            columnWidth = array.getDimensionPixelSize(0, -1)
            array.recycle()
        }
    }
}
