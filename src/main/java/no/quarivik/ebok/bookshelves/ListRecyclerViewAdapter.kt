package no.quarivik.ebok.bookshelves

/**
 * This is an abstract RecyclerView.Adapter to simplify the task of keeping ebooks and audiobooks in separate Lists.
 */
abstract class ListRecyclerViewAdapter() : BookshelfAdapter() {

    override fun getItemCount() = if (showWrittenBooks) ebooks.size else abooks.size

    /** Returns the position of the provided [BookRecord], taking into account which of ebooks/abooks is the current displayed list. */
    fun getPosition(book: BookRecord): Int =
        if (showWrittenBooks) ebooks.indexOf(book) else abooks.indexOf(book)

    fun clear() {
        ebooks.clear()
        abooks.clear()
    }

    /**
     * Routed by isAudio regardless of which list is showing.
     */
    fun addRecord(book: BookRecord): Boolean =
        if (book.isAudio()) abooks.add(book) else ebooks.add(book)

    /**
     * Returns the item at [position] in the currently displayed list, or throws an
     * IndexOutOfBoundsException describing both lists if there is none.
     */
    fun getItemAt(position: Int): BookRecord {
        val arraySize = if (showWrittenBooks) ebooks.size else abooks.size
        // Valid positions run from 0 to arraySize - 1, so an empty list rejects every position.
        // The message also gives the other list's size.
        if (position < 0 || position > arraySize - 1) {
            val message = "There is no item at position $position. We have $arraySize items. " +
                    "Audio: ${!showWrittenBooks} (if it were otherwise, we would report ${if (showWrittenBooks) abooks.size else ebooks.size} items)."
            throw IndexOutOfBoundsException(message)
        }
        return if (showWrittenBooks) ebooks[position] else abooks[position]
    }

    /**
     * Removes only from the displayed list; a book in the other list stays and false is returned.
     */
    fun removeItem(book: BookRecord): Boolean =
        if (showWrittenBooks) ebooks.remove(book) else abooks.remove(book)

    override fun toString(): String =
        "${super.toString()} with ${ebooks.size} ebooks and ${abooks.size} audiobooks" +
                " [currently showing ebooks: $showWrittenBooks]"

    /** Written books and audiobooks, kept in separate lists. */
    protected val ebooks: MutableList<BookRecord> = ArrayList()
    protected val abooks: MutableList<BookRecord> = ArrayList()

    companion object {
        // These match showWrittenBooks: true shows ebooks, false audiobooks.
        const val DISPLAY_TYPE_WRITTEN_BOOK = true
        const val DISPLAY_TYPE_AUDIOBOOK = false

        private const val TAG = "ARK.[ListRecAdapter]"
    }
}
