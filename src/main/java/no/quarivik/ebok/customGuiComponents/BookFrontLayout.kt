/*
 * Lays out one book item inside a RecyclerView and supplies the context-menu data for it. When a
 * child asks for a context menu, the request is passed to this view's parent. When Android then
 * asks this view for its menu info, it looks up its own adapter position in the parent
 * RecyclerView. It builds an AdapterContextMenuInfo holding the view, the position, the item id
 * and the BookRecord. Menu handlers can read which book was pressed from that object.
 */
package no.quarivik.ebok.customGuiComponents

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.ContextMenu
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import no.quarivik.ebok.bookshelves.BookRecord
import no.quarivik.ebok.bookshelves.OwnedBooksAdapter
import no.quarivik.ebok.util.HLog

class BookFrontLayout @JvmOverloads constructor(
    context: Context?,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    companion object {
        private const val TAG = "ARK.[BookFrontLayout]"
    }

    /**
     * The result of super is ignored. The returned value comes from the parent, or is false while
     * the view is detached.
     */
    override fun showContextMenuForChild(originalView: View): Boolean {
        super.showContextMenuForChild(originalView)
        HLog.d(TAG, "Passing showContextMenuForChild() to parent.")
        return if (parent == null) {
            // The parent may not be set yet.
            HLog.v(TAG, "getParent() returns null!")
            false
        } else {
            parent.showContextMenuForChild(originalView)
        }
    }

    /**
     * Provides extra information about the context menu when a dialog is requested.
     *
     * @return Extra information about the item for which the
     * context menu should be shown, or null if the context menu
     * requesting this info cannot be found
     */
    override fun getContextMenuInfo(): ContextMenu.ContextMenuInfo? {
        // This stays null unless the parent is a RecyclerView whose adapter is an
        // OwnedBooksAdapter and the position is at least 0. A null value means the menu has no
        // item info.
        var info: ContextMenu.ContextMenuInfo? = null
        if (parent !is RecyclerView) {
            Log.e(TAG, "Impossible parent of a BookFrontLayout object: ${this.parent}")
        } else {
            val rv = parent as RecyclerView
            val hLayout = this as View
            // This is -1 (RecyclerView.NO_POSITION) when the view is not bound to an adapter
            // position, and the position >= 0 check below rules that case out.
            val position = rv.getChildAdapterPosition(hLayout)
            val dataIndex = position
            val id = rv.adapter!!.getItemId(rv.getChildAdapterPosition(hLayout))
            if (rv.adapter is OwnedBooksAdapter) {
                // Insert desired context menu properties
                if (position >= 0) {
                    try {
                        val adapter =
                            (parent as RecyclerView).adapter as OwnedBooksAdapter?
                        val bookRecord = (adapter!!).getItem(position)
                        info = AdapterContextMenuInfo(this, dataIndex, id, bookRecord)
                    } catch (ioobe: IndexOutOfBoundsException) {
                        Log.w(TAG, "Intercepted this exception:", ioobe)
                    }
                }
            }
        }
        return info
    }

    /**
     * Carries the pressed row's view, adapter position, item id and book record to whichever code
     * handles the context menu.
     */
    class AdapterContextMenuInfo(
        var targetView: View,
        var position: Int,
        var id: Long,
        var bookRecord: BookRecord,
    ) : ContextMenu.ContextMenuInfo

}
