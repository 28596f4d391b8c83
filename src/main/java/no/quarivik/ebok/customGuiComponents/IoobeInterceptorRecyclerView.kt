/*
 * Provides a RecyclerView that installs its own LinearLayoutManager subclass when it is built and
 * always reports a fixed size. Each layout manager wraps onLayoutChildren() in a per-instance
 * flag. A nested call that arrives while a layout is running is dropped, and an
 * IndexOutOfBoundsException thrown by the superclass layout is swallowed. Both cases are logged to
 * Crashlytics and to HLog. Every constructor reaches the three-argument one, so every instance
 * starts with the linear manager. The grid variant must be set by the caller.
 */
package no.quarivik.ebok.customGuiComponents

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import no.quarivik.ebok.util.HLog

/**
 * RecyclerView whose layout managers ignore IndexOutOfBoundsExceptions and
 * reentrant calls in onLayoutChildren().
 */
open class IoobeInterceptorRecyclerView : RecyclerView {

    companion object {
        private const val TAG = "ARK.[IoobeInterceptor]"
    }

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        // This replaces any layout manager that the superclass may have set up while it was being
        // constructed.
        layoutManager = IoobeInterceptorLinearLayoutManager(context)
        setHasFixedSize(true)
    }

    /**
     * This returns true whatever value setHasFixedSize() was last given.
     */
    override fun hasFixedSize(): Boolean {
        return true
    }

    inner class IoobeInterceptorLinearLayoutManager(
        context: Context,
    ) : LinearLayoutManager(context) {

        /**
         * This flag is true only while super.onLayoutChildren() runs.
         */
        private var working = false

        override fun onLayoutChildren(recycler: Recycler, state: RecyclerView.State) {
            // A nested call made during a running layout returns without laying out, and nothing
            // schedules it again.
            if (working) {
                // Will not be re-attempted!
                FirebaseCrashlytics.getInstance()
                    .log("IoobeInterceptorLinearLayoutManager hindered concurrent access to onLayoutChildren().")
                HLog.d(TAG, "Hindered concurrent access to onLayoutChildren(..)")
                return
            }
            working = true
            try {
                super.onLayoutChildren(recycler, state)
            } catch (e: IndexOutOfBoundsException) {
                FirebaseCrashlytics.getInstance()
                    .log("IndexOutOfBoundsException in LinearLayoutManager.onLayoutChildren() ignored.")
                HLog.d(TAG, "Ignoring IndexOutOfBoundsException in onLayoutChildren()")
            }
            // Clearing the flag lets the next layout pass run.
            working = false
        }
    }

    /* Grid variant of the layout manager; not set by this view. */
    inner class IoobeInterceptorGridLayoutManager(context: Context, spanCount: Int) :
        GridLayoutManager(context, spanCount) {
        /**
         * This flag is separate from the linear manager's, so each manager instance guards only
         * its own layouts.
         */
        private var working = false

        /**
         * Applies the same drop-and-swallow handling as the linear manager, around
         * GridLayoutManager's layout.
         */
        override fun onLayoutChildren(recycler: Recycler, state: RecyclerView.State) {

            if (working) {
                FirebaseCrashlytics.getInstance()
                    .log("IoobeInterceptorGridLayoutManager hindered concurrent access to onLayoutChildren().")
                HLog.d(TAG, "Hindered concurrent access to onLayoutChildren(..)")
                return
            }
            working = true
            try {
                super.onLayoutChildren(recycler, state)
            } catch (e: IndexOutOfBoundsException) {
                FirebaseCrashlytics.getInstance()
                    .log("IndexOutOfBoundsException in GridLayoutManager.onLayoutChildren() ignored.")
                HLog.d(TAG, "Ignoring IndexOutOfBoundsException in onLayoutChildren()")
            }
            working = false
        }
    }
}
