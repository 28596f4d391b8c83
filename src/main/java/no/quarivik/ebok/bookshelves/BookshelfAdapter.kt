/*
 * Base RecyclerView adapter for bookshelf lists, leaving the items and the binding to subclasses.
 * It inflates one of two layouts according to the view type and keeps a heading and a
 * written-books display flag.
 */
package no.quarivik.ebok.bookshelves

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import no.quarivik.ebok.R

/**
 * Adapter for bookshelf elements.
 */
abstract class BookshelfAdapter : RecyclerView.Adapter<BookshelfAdapter.ViewHolder>() {
    var showWrittenBooks: Boolean = true
    var heading: String = ""
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    companion object {
        private const val TAG = "ARK.[BookshelfAdapter]"
    }

    /**
     * Subclasses must override getItemViewType to return 1–5, because the default type 0 reaches
     * the else branch and throws. Types 1 to 4 share one grid layout, and 5 uses the search-result
     * row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val resource = when (viewType) {
            1, 2, 3, 4 -> R.layout.library_gridelement_epub_view
            5 -> R.layout.activity_arksearch_result_item
            else -> throw IllegalArgumentException("View type must be a known value (not $viewType)!")
        }
        // attachToRoot is false because RecyclerView attaches the view itself.
        val view = LayoutInflater.from(parent.context).inflate(resource, parent, false)
        return ViewHolder(view)
    }

    fun setDisplayTypeWrittenBooks(writtenBooks: Boolean) {
        showWrittenBooks = writtenBooks
    }

    /**
     * For example, a subclass named ShelfAdapter with the heading "Favourites" prints "Favourites
     * (ShelfAdapter)".
     */
    override fun toString(): String {
        return "$heading (${this::class.java.simpleName})"
    }
}
