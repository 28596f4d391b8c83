package no.quarivik.ebok.bookshelves

import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import com.squareup.picasso.Picasso
import no.quarivik.ebok.ArkLeserApplication
import no.quarivik.ebok.R
import java.util.Locale

/**
 * List one or more recommended books.
 */
class RecommendationsAdapter(@ColorRes private val titleColourResource: Int,
                             @ColorRes private val authorColourResource: Int,
                             headingText: String?) : ListRecyclerViewAdapter() {

    companion object {
        private const val TAG = "ARK.[RecAdapter]"
    }

    var showOutsideHomeScreen = false

    init {
        // A null heading is stored as an empty string.
        heading = headingText?: ""
    }

    constructor(heading: String) : this(R.color.Black, R.color.DarkGrey2, heading)

    override fun getItemViewType(position: Int): Int {
        return 1
    }

    override fun onBindViewHolder(viewHolder: BookshelfAdapter.ViewHolder, position: Int) {
        // Out-of-range positions are ignored and leave the holder unchanged.
        if (position < 0 || position >= itemCount) {
            return
        }

        // Get the book to bind.
        val view = viewHolder.itemView
        var book: BookRecord? = null
        try {
            book = getItemAt(position)
        } catch (e: IndexOutOfBoundsException) {
            Log.w(TAG, "Couldn't find recommendation to bind in the view holder: " + e.localizedMessage, e)
        }
        if (book == null) {
            Log.w(TAG, "onBindViewHolder couldn't use supplied recommendation object (null value).")
            return
        }

        // Pad the last item on the right by 15dp.
        val rhsPaddingValueInDp = 15.0F
        // Converts 15dp to pixels for the current screen density, e.g. 30px at density 2.0.
        // toInt() truncates any fraction.
        val rhsPaddingValueInPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                rhsPaddingValueInDp,
                viewHolder.itemView.context.resources.displayMetrics
        ).toInt()
        // Every other item gets its right padding reset to 0 because view holders are recycled.
        // Without the reset, a holder that once showed the last item would keep the 15dp gap at
        // any position.
        val rhsPadding = if (position == itemCount-1) rhsPaddingValueInPx else 0
        viewHolder.itemView.setPadding(0, 0, rhsPadding, 0)

        // Set title.
        var view2 = view.findViewById<View>(R.id.library_book_title)
        setTitle(view2, book.title)

        // Set author.
        view2 = view.findViewById<View>(R.id.library_book_author)
        setAuthorName(view2, book.authorString)

        // Fix thumbnail. This may be a placeholder image, or a cover image. Size etc. may change,
        // so set the properties here. The thumbnail may not yet have been downloaded, so don't
        // complain if the file doesn't exist.
        view2 = view.findViewById<View>(R.id.library_thumbnail)
        setThumbnail(view2, book.thumbnailUrl, book.hasAudioBookDownloadContentType())
    }

    private fun setThumbnail(view2: View, thumbnailFileUrl: String, audiobook: Boolean) {
        if (view2 !is ImageView) {
            Log.v(TAG, "Could not bind supplied view to book's thumbnail.")
            return
        }

        // Use custom size if defined, or get default scaling dimensions.
        val heightTarget = if (audiobook) R.dimen.audiobook_thumbnail_height else R.dimen.ebook_thumbnail_height
        val heightTarget2 = view2.resources.getDimension(heightTarget).toInt()

        // Set the image height and centre the image.
        val lp = view2.layoutParams as FrameLayout.LayoutParams
        lp.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        lp.height = heightTarget2
        lp.topMargin = 0
        view2.layoutParams = lp

        // Scale an audiobook so that the entire image is in view. Scale an ebook so that the whole
        // ImageView is covered.
        if (audiobook) {
            view2.setScaleType(ImageView.ScaleType.FIT_CENTER)
        } else {
            view2.setScaleType(ImageView.ScaleType.FIT_XY)
        }
        val url = if (thumbnailFileUrl.isBlank()) {
            null
        } else if (thumbnailFileUrl.startsWith('/')) {
            "file://$thumbnailFileUrl"
        } else {
            thumbnailFileUrl
        }
        // The same drawable serves as placeholder and error image. onlyScaleDown leaves images
        // smaller than the target size unenlarged, and centerCrop fills the target box by trimming
        // the overflow.
        Picasso.get()
                .load(url)
                .placeholder(if (audiobook) R.drawable.utilgjengelig_ikon_liten else R.drawable.utilgjengelig_ikon_avlang)
                .error(if (audiobook) R.drawable.utilgjengelig_ikon_liten else R.drawable.utilgjengelig_ikon_avlang)
                .resizeDimen(
                        if (audiobook) R.dimen.audiobook_thumbnail_width else R.dimen.ebook_thumbnail_width,
                        if (audiobook) R.dimen.audiobook_thumbnail_height else R.dimen.ebook_thumbnail_height)
                .onlyScaleDown()
                .centerCrop()
                .into(view2)
    }

    private fun setAuthorName(view: View, author: String?) {
        if (view !is TextView) {
            Log.v(TAG, "Could not bind supplied view to book's author name: $author")
            return
        }
        view.setTextColor(view.resources.getColor(authorColourResource))
        if (author.isNullOrBlank()) {
            view.text = " "
        } else {
            view.text = author
        }
        view.typeface = ArkLeserApplication.fontRegular
    }

    private fun setTitle(view: View, title: String) {
        if (view !is TextView) {
            Log.w(TAG, "Could not bind supplied view to book title: $title")
            return
        }
        // Removes only one leading "/", e.g. "/Book.epub" becomes "Book.epub" before the extension
        // check.
        val title2 = if (title.startsWith('/')) {
            title.substring(1) // Chop off the initial "/"
        } else {
            title
        }
        val lc = title2.lowercase(Locale.getDefault())
        // The match is case-insensitive and only the listed extensions are removed.
        // substringBeforeLast drops just the final one, e.g. "Vol.2.MP3" becomes "Vol.2", and
        // "Notes.txt" is kept whole.
        val finalTitle = if (lc.endsWith(".epub") || lc.endsWith(".m3u") || lc.endsWith(".mp3") ||
                lc.endsWith(".aac") || lc.endsWith(".mp4") || lc.endsWith(".mpg") ||
                lc.endsWith(".mpeg") || lc.endsWith(".m4a") || lc.endsWith(".m3u8")
        ) title2.substringBeforeLast('.') else // Chop off the extension
            title2
        view.text = finalTitle

        // Set color and customised font.
        view.setTextColor(view.resources.getColor(titleColourResource))
        view.typeface = ArkLeserApplication.fontBold
    }

}
