/*
 * Binds search-result book records to the row views of a recycler list, filling in title,
 * subtitle, author, thumbnail and price, and choosing which buttons each row shows.
 * onBindViewHolder fetches the record with getItemAt and then hands each child view to a private
 * setter. Each setter checks the view's type and logs and returns if it does not match.
 * adjustButtons works out ownership and pricing, shows or hides the open and purchase buttons,
 * price texts and website-only warning, and re-anchors the title block to whichever of them is
 * visible. Thumbnails load asynchronously through Picasso, with drawables and sizes picked by
 * whether the record is an audiobook.
 */
package no.quarivik.ebok.bookshelves

import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import com.squareup.picasso.Picasso
import no.quarivik.ebok.ArkLeserApplication
import no.quarivik.ebok.R
import java.util.Locale

/**
 * Display search results in the corresponding screen.
 */
class SearchResultsAdapter private constructor(@ColorRes private val titleColourResource: Int,
                                               @ColorRes private val authorColourResource: Int)
    : ListRecyclerViewAdapter() {

    companion object {
        private const val TAG = "ARK.[SearchResAdapter]"
    }

    /**
     * The primary constructor is private, so callers always get R.color.Black for titles and
     * R.color.DarkGrey2 for authors.
     */
    constructor() : this(R.color.Black, R.color.DarkGrey2)

    override fun onBindViewHolder(viewHolder: BookshelfAdapter.ViewHolder, position: Int) {
        // An out-of-range position binds nothing, so the row keeps whatever its recycled view last
        // showed.
        if (position < 0 || position >= itemCount) {
            return
        }

        // Get the book to bind.
        val view = viewHolder.itemView
        var book: BookRecord? = null
        // getItemAt can still throw IndexOutOfBoundsException after the bounds check above. The
        // exception is logged and book stays null, so the null check below ends the bind.
        try {
            book = getItemAt(position)
        } catch (e: IndexOutOfBoundsException) {
            Log.w(TAG, "Couldn't find recommendation to bind in the search results adapter: "
                    + e.localizedMessage)
            e.printStackTrace()
        }
        if (book == null) {
            Log.w(TAG, "onBindViewHolder couldn't use supplied recommendation object (null value).")
            return
        }

        // Set title.
        var view2 = view.findViewById<View>(R.id.searchresult_title)
        setTitle(view2, book.title)

        // Set subtitle.
        view2 = view.findViewById<View>(R.id.searchresult_subtitle)
        setSubtitle(view2, book.subtitle)

        // Set author.
        view2 = view.findViewById<View>(R.id.searchresult_author)
        setAuthorName(view2, book.authorString)

        // Set thumbnail.
        view2 = view.findViewById<View>(R.id.searchresult_thumb)
        setThumbnail(view2, book.thumbnailUrl, book.hasAudioBookDownloadContentType())

        // Set price.
        view2 = view.findViewById<View>(R.id.searchresult_price_figures)
        setPrice(view2, book.priceTierPrice)

        // Store the adapter position in the item view.
        val index = view.findViewById<View>(R.id.searchresult_index_in_adapter) as TextView
        // The position is stored as text inside the row so it can be read back from the item view
        // later. It is rewritten on every bind because a recycled view still holds the previous
        // row's index.
        index.text = position.toString()

        // Adjust buttons.
        adjustButtons(view, book)
    }

    private fun setPrice(view: View, priceTierPrice: Int) {
        if (view is TextView) {
            val priceText = view.resources.getString(R.string.search_price_placeholder_and_ending)
            // The resource string is a format pattern that takes the price as a string argument; a
            // price of 149 is substituted as "149". A price of zero is formatted the same way.
            val formattedPriceText = String.format(priceText, priceTierPrice.toString())
            view.setText(formattedPriceText)
        }
    }

    /**
     * Show buttons for the given book record.
     * @param view The layout inflated into this view.
     * @param book Display purchase and open options for this book.
     */
    private fun adjustButtons(view: View, book: BookRecord) {
        val context = view.context
        val purchased: Boolean = book.isOwned(context)
        val priced = book.hasPrice() && book.priceTierPrice != 0
        // Worked cases: an owned, non-sample, priced book shows only the open button. An unowned
        // book priced 149 shows the purchase button and the price texts. An unowned book with
        // price 0 shows only the website-only warning. An owned sample has downloadedOrSample
        // false, so its open button stays hidden.
        val downloadedOrSample: Boolean = purchased && !book.isSample

        // Get the price texts (shown or hidden below).
        val priceTextView = view.findViewById<LinearLayout>(R.id.searchresult_price_texts)

        // Layout parameters of the title, which is placed next to the price texts or the buttons.
        var layoutParamsTitle: RelativeLayout.LayoutParams
        layoutParamsTitle =
                view.findViewById<LinearLayout>(R.id.searchresult_title_and_author).layoutParams as RelativeLayout.LayoutParams

        // Show or hide the "open" and "purchase" buttons, the price texts and the website-only warning.
        val buttons = view.findViewById<LinearLayout>(R.id.searchresult_buttons)
        try {
            view.findViewById<View>(R.id.searchresult_open_button).visibility = if (downloadedOrSample) View.VISIBLE else View.GONE
            if (priced) {
                view.findViewById<View>(R.id.only_on_website_warning).visibility = View.GONE
            } else {
                view.findViewById<View>(R.id.only_on_website_warning).visibility = if (downloadedOrSample) View.GONE else View.VISIBLE
            }
            if (priced && !downloadedOrSample) {
                view.findViewById<View>(R.id.searchresult_purchase_button).visibility = View.VISIBLE
                priceTextView.visibility = View.VISIBLE
            } else {
                view.findViewById<View>(R.id.searchresult_purchase_button).visibility = View.GONE
                priceTextView.visibility = View.GONE

            }

            // addRule sets the value for each verb, so rebinding a recycled row replaces the
            // previous LEFT_OF and START_OF anchor. Both verbs are set so the title's position
            // follows either left-to-right or start/end layout rules.
            if (priceTextView.visibility == View.VISIBLE) {

                // Place the title before the price texts.
                layoutParamsTitle.addRule(RelativeLayout.LEFT_OF, priceTextView.id)
                layoutParamsTitle.addRule(RelativeLayout.START_OF, priceTextView.id)
            } else {

                // Place the title before the buttons.
                layoutParamsTitle.addRule(RelativeLayout.LEFT_OF, buttons.id)
                layoutParamsTitle.addRule(RelativeLayout.START_OF, buttons.id)
            }
        }
        catch (e: NullPointerException) {
            // If a view ID is missing from the layout, findViewById returns null and dereferencing
            // it throws. The visibility changes made before that point stay in place.
            Log.e(TAG, "NPE while trying to adjust buttons!", e)
        }
    }

    private fun setThumbnail(view2: View, thumbnailFileUrl: String?, audiobook: Boolean) {
        if (view2 !is ImageView) {
            Log.v(TAG, "Could not bind supplied view to book's thumbnail.")
            return
        }

        // Use custom size if defined, or get default scaling dimensions.
        val heightTarget = if (audiobook) R.dimen.audiobook_thumbnail_height else R.dimen.ebook_thumbnail_height
        // getDimension returns pixels for the device density as a float, which is truncated to an
        // Int here.
        val heightTarget2 = view2.resources.getDimension(heightTarget).toInt()

        // Set the image height.
        val lp = view2.layoutParams as RelativeLayout.LayoutParams
        lp.height = heightTarget2
        lp.topMargin = 0
        view2.layoutParams = lp
        val url = if (thumbnailFileUrl.isNullOrBlank()) {
            null
        } else if (thumbnailFileUrl.startsWith('/')) {
            "file://$thumbnailFileUrl"
        } else {
            thumbnailFileUrl
        }
        // The image is resized to the thumbnail dimensions for its book type, and centerCrop fills
        // that box by cropping the overflow. onlyScaleDown stops images smaller than the box from
        // being enlarged.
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
            // A blank or null author is shown as a single space rather than as an empty string.
            view.text = " "
        } else {
            view.text = author
        }
        view.typeface = ArkLeserApplication.fontRegular
    }

    private fun setSubtitle(view: View, subtitle: String?) {
        if (view !is TextView) {
            Log.e(TAG, "Could not bind supplied view to subtitle: $view")
            return
        }
        if (subtitle.isNullOrBlank()) { // Hide subtitle if there isn't one.
            view.visibility = View.GONE
            return
        }
        // The view must be made visible again here, because a recycled row may have hidden it for
        // a book with no subtitle.
        view.visibility = View.VISIBLE
        view.text = subtitle
    }

    private fun setTitle(view: View, title: String) {
        if (view !is TextView) {
            Log.e(TAG, "Could not bind supplied view to book title: $view")
            return
        }
        // substringAfter returns the whole string when it contains no slash. Example:
        // "/books/Sult.MP3" becomes "books/Sult.MP3". Its lowercase form matches ".mp3", so the
        // title shown is "books/Sult".
        val title2 = title.substringAfter('/') // Chop off everything up to the first "/"
        val lc = title2.lowercase(Locale.getDefault())
        val finalTitle = if (lc.endsWith(".epub") || lc.endsWith(".mp3") || lc.endsWith(".m3u") ||
                lc.endsWith(".aac") || lc.endsWith(".mpg") || lc.endsWith(".mpeg") ||
                lc.endsWith(".mp4") || lc.endsWith(".m4a") || lc.endsWith(".m3u8")
        ) title2.substringBeforeLast('.') else // Chop off the extension
            title2
        view.text = finalTitle

        // Set color and customised font.
        view.setTextColor(view.resources.getColor(titleColourResource))
        view.typeface = ArkLeserApplication.fontBold
    }

    override fun getItemViewType(position: Int): Int {
        // Every position reports the same view type, 5, so all rows share one pool of recycled
        // item views.
        return 5
    }

}
