/*
 * A RecyclerView adapter base backed by a database Cursor. Item count and stable ids come from the
 * cursor's rows and its "_id" column, and binding moves the cursor to the requested row before
 * passing it to the subclass's abstract onBindViewHolder. A DataSetObserver on the current cursor
 * sets a validity flag and refreshes the list when the cursor's data changes or is invalidated.
 * swapCursor hands back the previous cursor for the caller to manage, while changeCursor closes
 * it.
 */
package no.quarivik.ebok.bookshelves

import android.database.Cursor
import android.database.DataSetObserver

abstract class CursorRecyclerViewAdapter(
    var cursor: Cursor?
) : BookshelfAdapter() {
    /**
     * False with no cursor, after an invalidation, or after swapping in a closed cursor; every
     * read path checks it first.
     */
    @get:JvmName("ismDataValid")
    var mDataValid: Boolean
        private set
    @get:JvmName("getmRowIdColumn")
    var mRowIdColumn: Int
        private set
    private val mDataSetObserver: DataSetObserver

    init {
        mDataValid = cursor != null
        // getColumnIndex gives -1 when there is no "_id" column, while swapCursor throws in that
        // case.
        mRowIdColumn = if (mDataValid) cursor!!.getColumnIndex("_id") else -1
        mDataSetObserver = NotifyingDataSetObserver()
        // The observer is attached only to an open initial cursor.
        cursor?.run {
            if (!isClosed) {
                registerDataSetObserver(mDataSetObserver)
            }
        }
    }

    override fun getItemCount(): Int {
        return if (!mDataValid || cursor == null || cursor!!.isClosed) 0 else cursor!!.count
    }

    /**
     * Returns 0 both for an invalid cursor and for an unreachable position, so 0 does not identify
     * a row.
     */
    override fun getItemId(position: Int): Long {
        if (mDataValid && cursor != null && !cursor!!.isClosed) {
            return if (cursor!!.moveToPosition(position)) {
                cursor!!.getLong(mRowIdColumn)
            } else {
                0
            }
        }
        return 0
    }

    /**
     * Each check throws IllegalStateException; the cursor is left on the row that the abstract
     * overload reads.
     */
    override fun onBindViewHolder(viewHolder: BookshelfAdapter.ViewHolder, position: Int) {
        check(mDataValid) { "Cannot bind a ViewHolder when the cursor is not valid" }
        check(!cursor!!.isClosed) { "Would you believe it? This cursor appears to be closed!" }
        check(cursor!!.moveToPosition(position)) { "Cannot move cursor to position $position" }
        onBindViewHolder(viewHolder, cursor!!)
    }

    abstract fun onBindViewHolder(viewHolder: BookshelfAdapter.ViewHolder, cursor: Cursor)

    fun changeCursor(cursor: Cursor) {
        val old = swapCursor(cursor)
        old?.close()
    }

    fun swapCursor(newCursor: Cursor): Cursor? {
        // Re-passing the current cursor changes nothing and returns null, so changeCursor closes
        // nothing.
        if (newCursor === cursor) {
            return null
        }
        val oldCursor = cursor
        if (oldCursor != null) {
            oldCursor.unregisterDataSetObserver(mDataSetObserver)
        }
        cursor = newCursor
        // A closed cursor is kept but marked invalid and gets no observer, so the count drops to
        // 0.
        if (newCursor.isClosed) {
            mRowIdColumn = -1
            mDataValid = false
            // notify the observers about the lack of a data set
            notifyDataSetChanged()
        } else {
            newCursor.registerDataSetObserver(mDataSetObserver)
            mRowIdColumn = newCursor.getColumnIndexOrThrow("_id")
            mDataValid = true
            // notify the observers about the new cursor
            notifyDataSetChanged()
        }
        // Returned still open with its observer removed.
        return oldCursor
    }

    private inner class NotifyingDataSetObserver : DataSetObserver() {
        override fun onChanged() {
            super.onChanged()
            mDataValid = true
            notifyDataSetChanged()
        }

        override fun onInvalidated() {
            super.onInvalidated()
            mDataValid = false
            notifyDataSetChanged()
        }
    }
}
