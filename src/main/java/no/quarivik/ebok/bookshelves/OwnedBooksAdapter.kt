/*
 * Fills the item views of a book shelf list from book records, for adapter types 2, 3 and 4 only.
 * onBindViewHolder fetches the record and decides whether the book counts as in the cloud. It then
 * fills in the title, author and thumbnail, and last the thumbnail frame. The frame step runs last
 * because, while a download or unzip is in progress, it overwrites the title and author text.
 * During a download it also records the row's progress bar in the hosting ReaderMainActivity's
 * currentDownloads map, keyed by the book's row Uri.
 */
package no.quarivik.ebok.bookshelves

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.adobe.reader.ReaderMainActivity
import com.squareup.picasso.Picasso
import java.util.Locale
import no.quarivik.ebok.ArkLeserApplication
import no.quarivik.ebok.R
import no.quarivik.ebok.customGuiComponents.TextProgressBar
import no.quarivik.ebok.util.ArkSettingsKeys
import no.quarivik.ebok.util.HLog
import no.quarivik.ebok.util.LibraryDatabaseRoutines

/**
 * Adapter holds the actual book representation view holders. It takes in a list of books, and
 * depending on the adapter type, shows last read book, last bought book, or a list of books
 * without horizontal scroll.
 */
class OwnedBooksAdapter(private val adapterType: Int, headingText: String?) : ListRecyclerViewAdapter() {
    init {
        // Any other type throws here at construction, so an unsupported type fails when the
        // adapter is created rather than when rows are bound.
        if (adapterType == 2 || adapterType == 3 || adapterType == 4) {
            /* These are the ones we accept here. */
        } else {
            throw IllegalArgumentException("OwnedBooksAdapter accepts only 'last read & last bought' and 'no horizontal scroll' adapter types.")
        }
        // A null heading is stored as an empty string.
        heading = headingText ?: ""
    }

    /**
     * Every position returns the same view type, so all rows of one adapter share one holder
     * layout.
     */
    override fun getItemViewType(position: Int): Int {
        // adapterType is the view type, as the constructor stores it.
        return adapterType
    }

    fun getItem(position: Int): BookRecord {
        return getItemAt(position)
    }

    /**
     * Uses the database row ID as the item ID; a position outside 0 until itemCount yields 0
     * instead of throwing.
     */
    override fun getItemId(position: Int): Long {
        return if (position < itemCount && position >= 0) {
            getItemAt(position).dbRowID.toLong()
        } else {
            0
        }
    }

    override fun onBindViewHolder(viewHolder: BookshelfAdapter.ViewHolder, position: Int) {
        // Out-of-range positions are logged and left unbound, so the holder keeps whatever it
        // showed before.
        if (position < 0 || position >= itemCount) {
            Log.w(TAG, "onBindViewHolder. Illegal position: " + position + " (we only have " + itemCount + " elements).")
            return
        }

        // Prepare the parent view's children.
        val parent = viewHolder.itemView

        val book: BookRecord
        // getItemAt can still throw IndexOutOfBoundsException; the bind is then dropped with a
        // warning.
        try {
            book = getItemAt(position)
        } catch (illegalElement: IndexOutOfBoundsException) {
            Log.w(TAG, "Couldn't find recommendation to bind in the view holder: " + illegalElement.localizedMessage, illegalElement)
            return
        }

        // Maybe we need to show the audiobook as a cloud
        val nacsm = book.fileName.endsWith(".nacsm") || book.fileName.endsWith(".acsm") // Accept acsms, too.
        // The extension test is case sensitive, unlike the lowercase checks in setThumbnailFrame.
        // For example, a non-audio "x.acsm" is in the cloud, an audio "x.nacsm" with currentPage 5
        // is not, and "x.epub" never is.
        var inCloud = nacsm
        // Audiobooks are shown in the cloud only while their current page is -1
        if (book.isAudio()) {
            inCloud = inCloud && book.currentPage == -1L
        }
        // Title and author are set before the frame, because setThumbnailFrame may replace both
        // texts.
        var tv = parent.findViewById<View>(R.id.library_book_title)
        setTitle(tv, book.title)
        tv = parent.findViewById(R.id.library_book_author)
        setAuthorName(tv, book)
        val thumb = parent.findViewById<ImageView?>(R.id.library_thumbnail)
        setThumbnail(thumb, book.thumbnailUrl, inCloud)
        val group = parent.findViewById<View?>(R.id.thumbnail_frame)
        setThumbnailFrame(group, book, inCloud)
    }


    /**
     * Book can have artwork on its thumbnail frame like progress bar, possibility to download it, or stickers.
     * @param thumbnailFrame  View of type FrameLayout
     * @param book the book whose state is shown on the frame
     */
    private fun setThumbnailFrame(thumbnailFrame: View?, book: BookRecord, inCloud: Boolean) {
        // The stickers and progress bar are looked up inside this FrameLayout; any other view type
        // skips the whole frame setup.
        if (thumbnailFrame !is FrameLayout) {
            Log.v(TAG, "Could not bind supplied view to a thumbnail frame.")
            return
        }

        // The sample sticker is resized on every bind. If twentyDP is 40 px and fiftyDP is 100 px,
        // it becomes 60 px high and 150 px wide, since each dimension is truncated to Int before
        // the 1.5 factor.
        val sampleSticker = thumbnailFrame.findViewById<ImageView>(R.id.sample_sticker)
        if (book.isSample) {
            sampleSticker.visibility = View.VISIBLE
            val itemviewLayout = sampleSticker.layoutParams as FrameLayout.LayoutParams
            val pix = thumbnailFrame.resources.getDimension(R.dimen.twentyDP).toInt()
            val pix2 = thumbnailFrame.resources.getDimension(R.dimen.fiftyDP)
                .toInt()
            itemviewLayout.height = (pix * 1.5).toInt()
            itemviewLayout.width = (pix2 * 1.5).toInt()
            sampleSticker.layoutParams = itemviewLayout
        } else {
            sampleSticker.visibility = View.GONE
        }

        val downloadedSticker = thumbnailFrame.findViewById<ImageView>(R.id.library_image_on_top_of_book_thumbnail)
        // The frame's parent holds the title and author views; the !! throws if the frame has no
        // parent.
        val parentGroup = thumbnailFrame.getParent() as ViewGroup?
        val author = parentGroup!!.findViewById<TextView>(R.id.library_book_author)
        val title = parentGroup.findViewById<TextView>(R.id.library_book_title)
        val progressBar = thumbnailFrame.findViewById<TextProgressBar>(R.id.library_download_progress)
        // Exactly one of three states is drawn: downloading, unzipping, or anything else, which
        // shows a sticker.
        if (book.downloadingState == ArkSettingsKeys.DOWNLOAD_STATUS_DOWNLOADING) {
            progressBar.visibility = View.VISIBLE
            downloadedSticker.visibility = View.GONE
            sampleSticker.visibility = View.GONE
            author.text = ""
            title.text = thumbnailFrame.getResources().getString(R.string.downloading)
            title.setTextColor(title.getResources().getColor(R.color.ArkOrange))
            val itemviewLayout = progressBar.layoutParams as FrameLayout.LayoutParams
            itemviewLayout.gravity = Gravity.CENTER
            progressBar.layoutParams = itemviewLayout

            progressBar.textSize = thumbnailFrame.getResources().getDimension(R.dimen.tenDP).toFloat()
            progressBar.textColor = progressBar.getResources().getColor(R.color.ArkOrange)
            val filenameNormalized = book.fileName.lowercase(Locale.getDefault())
            // Files ending in .acsm, in any letter case, get an indeterminate bar; every other
            // download shows a determinate bar.
            if (filenameNormalized.endsWith(".acsm")) {
                progressBar.setIndeterminate(true)
            } else {
                progressBar.setIndeterminate(false)
            }
            val context: android.content.Context = thumbnailFrame.getContext()
            val uri = book.getBooksRowUri(context)
            val activity: Activity? = LibraryDatabaseRoutines.getActivity(thumbnailFrame)
            // Maps the book's row Uri to this bar in the activity's currentDownloads. Any earlier
            // entry that points at this bar is dropped first, so the bar follows only this book.
            if (activity is ReaderMainActivity) {
                // Holders are recycled, so this bar may still be mapped to a book shown earlier.
                // Entries holding this same bar instance are removed first, leaving at most one
                // Uri per bar.
                val downloads = activity.currentDownloads as MutableMap<Uri?, TextProgressBar?>
                downloads.values.removeAll { it === progressBar }
                downloads[uri] = progressBar
            }
        } else if (book.downloadingState == ArkSettingsKeys.DOWNLOAD_STATUS_UNZIPPING) {
            // Unzipping always shows an indeterminate bar and hides both stickers.
            progressBar.setIndeterminate(true)
            thumbnailFrame.findViewById<View>(R.id.library_download_progress).setVisibility(View.VISIBLE)
            downloadedSticker.setVisibility(View.GONE)
            sampleSticker.setVisibility(View.GONE)
            author.text = ""
            title.text = thumbnailFrame.getResources().getString(R.string.unzipping)
            title.setTextColor(title.getResources().getColor(R.color.ArkOrange))
        } else {
            // The bar is reset to indeterminate and hidden, and the downloaded sticker's image and
            // size are chosen below.
            progressBar.setIndeterminate(true)
            thumbnailFrame.findViewById<View>(R.id.library_download_progress).setVisibility(View.GONE)
            downloadedSticker.setVisibility(View.VISIBLE)
            val itemviewLayout = downloadedSticker.layoutParams as FrameLayout.LayoutParams
            itemviewLayout.gravity = Gravity.BOTTOM or Gravity.END
            // A streamable audio .nacsm gets the streaming icon at the bottom end. The icon is a
            // square of 1.5 × twentyDP; with twentyDP at 40 px that is 60 px, with 20 px of right
            // and bottom padding.
            if (book.isAudio() && book.fileName.lowercase(Locale.getDefault()).endsWith(".nacsm") && book.downloadingState != ArkSettingsKeys.DOWNLOAD_STATUS__AUDIOBOOK_NOT_STREAMABLE) {
                downloadedSticker.setImageBitmap(LibraryDatabaseRoutines.bitmap_playlist_streaming_orange)
                val pix = thumbnailFrame.resources.getDimension(R.dimen.twentyDP).toInt()
                downloadedSticker.setPadding(0, 0, pix / 2, pix / 2)
                itemviewLayout.width = (pix * 1.5).toInt()
                itemviewLayout.height = itemviewLayout.width
            } else if (book.isAudio() && book.fileName.lowercase(Locale.getDefault()).endsWith(".nacsm") && book.downloadingState == ArkSettingsKeys.DOWNLOAD_STATUS__AUDIOBOOK_NOT_STREAMABLE) {
                downloadedSticker.setImageBitmap(LibraryDatabaseRoutines.bitmap_remains_to_download)
                downloadedSticker.setPadding(0, 0, 0, 0)
                itemviewLayout.gravity = Gravity.CENTER
                itemviewLayout.width = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 43.0f,
                    thumbnailFrame.resources.displayMetrics
                ).toInt()
                itemviewLayout.height = itemviewLayout.width
            } else {
                // For every other book the inCloud flag picks between the downloaded icon and the
                // remains-to-download icon.
                if (!inCloud) { // Downloaded items
                    downloadedSticker.setImageBitmap(LibraryDatabaseRoutines.bitmap_downloaded_orange)
                    val pix = thumbnailFrame.resources.getDimension(R.dimen.twentyDP).toInt()
                    downloadedSticker.setPadding(0, 0, pix / 2, pix / 2)
                    itemviewLayout.width = (pix * 1.5).toInt()
                    itemviewLayout.height = itemviewLayout.width
                } else {
                    downloadedSticker.setImageBitmap(LibraryDatabaseRoutines.bitmap_remains_to_download)
                    downloadedSticker.setPadding(0, 0, 0, 0)
                    itemviewLayout.gravity = Gravity.CENTER
                    itemviewLayout.width = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 43.0f,
                        thumbnailFrame.resources.displayMetrics
                    ).toInt()
                    itemviewLayout.height = itemviewLayout.width
                }
            }
            // The layout params edited in all three sticker cases are applied here, once.
            downloadedSticker.setLayoutParams(itemviewLayout)
        }
        // The fonts are reset on each bind because the download and unzip branches changed the
        // text.
        title.typeface = ArkLeserApplication.fontRegular
        author.typeface = ArkLeserApplication.fontRegular
    }

    private fun setThumbnail(thumb: ImageView?, thumbnailFileUrl: String?, inCloud: Boolean) {
        if (thumb == null) {
            Log.w(TAG, "Could not bind supplied view to book's thumbnail.")
            return
        }

        // The flag is true only when BooksAsWrittenText is stored as false; with no stored value
        // it defaults to false. It selects the audiobook or ebook height, drawable and resize
        // dimensions.
        val bookIsAsReadIn = !thumb.context.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE)
            .getBoolean("BooksAsWrittenText", true)

        val height: Int = thumb.resources.getDimension(
            if (bookIsAsReadIn) R.dimen.audiobook_thumbnail_height else R.dimen.ebook_thumbnail_height
        ).toInt()
        val layoutParams = thumb.layoutParams as FrameLayout.LayoutParams
        // The margin and gravity are reset on every bind so a recycled view does not keep the
        // previous row's layout.
        layoutParams.gravity = Gravity.BOTTOM
        layoutParams.height = height
        layoutParams.topMargin = 0
        thumb.layoutParams = layoutParams

        // instead of spawning another png for inactive books, let's use the full image but make it more transparent:
        thumb.imageAlpha = if (inCloud) 50 else 255

        var thumbnailFileUrlCapped: String? = thumbnailFileUrl
        if (thumbnailFileUrlCapped != null && thumbnailFileUrlCapped.isBlank()) {
            thumbnailFileUrlCapped = null
        } else if (thumbnailFileUrlCapped != null && thumbnailFileUrlCapped.startsWith('/')) { // check naively it is a file, and mega naively an url:
            thumbnailFileUrlCapped = "file://$thumbnailFileUrlCapped"
        }
        // The same drawable serves as placeholder and as error image. The image is only ever
        // scaled down to the chosen size and then centre-cropped.
        Picasso.get().load(thumbnailFileUrlCapped).placeholder(if (bookIsAsReadIn) R.drawable.utilgjengelig_ikon_liten else R.drawable.utilgjengelig_ikon_avlang).error(if (bookIsAsReadIn) R.drawable.utilgjengelig_ikon_liten else R.drawable.utilgjengelig_ikon_avlang).resizeDimen(if (bookIsAsReadIn) R.dimen.audiobook_thumbnail_width else R.dimen.ebook_thumbnail_width, if (bookIsAsReadIn) R.dimen.audiobook_thumbnail_height else R.dimen.ebook_thumbnail_height).onlyScaleDown().centerCrop().into(thumb)
    }

    /**
     * Binds the author name data into UI.
     */
    private fun setAuthorName(view: View, book: BookRecord) {
        // A non-TextView is logged at error level and left unchanged.
        if (view !is TextView) {
            HLog.l(HLog.ERROR, TAG, "Could not bind supplied view to an author textfield.")
            return
        }

        view.setTextColor(view.getResources().getColor(R.color.DarkGrey2))
        // A non-zero fulfilmentStatus shows the author while fulfilmentError is empty, and
        // otherwise the download status string.
        if (book.fulfilmentStatus != 0) {
            view.text =
                if (TextUtils.isEmpty(book.fulfilmentError)) book.authorString else view.getResources()
                    .getString(R.string.downloadstatus)
        } else if (!book.authorString.isNullOrBlank()) {
            view.text = book.authorString
        } else {
            // A single space keeps the author line's height when there is no author.
            view.text = " "  // to reserve line
        }
        view.typeface = ArkLeserApplication.fontRegular
    }

    private fun setTitle(view: View, rawTitle: String?) {
        // A non-TextView is only logged verbosely and skipped.
        if (view !is TextView) {
            Log.v(TAG, "Could not bind supplied view to book title: $rawTitle")
            return
        }

        var title: String? = rawTitle
        // A null title throws here. At most one leading slash is removed.
        if (title!!.startsWith("/")) {
            title = title.substring(1)
        }

        // Only the last extension is removed, and only for the listed types in any letter case.
        // For example, "/Bok.EPUB" becomes "Bok" and "a.mp3.mp3" becomes "a.mp3", while "x.pdf"
        // stays as it is.
        if (title.lowercase(Locale.getDefault()).endsWith(".epub") || title.lowercase(Locale.getDefault()).endsWith(".m3u") || title.lowercase(Locale.getDefault()).endsWith(".mp3") || title.lowercase(Locale.getDefault()).endsWith(".mpeg") || title.lowercase(Locale.getDefault()).endsWith(".mpg") || title.lowercase(Locale.getDefault()).endsWith(".aac") || title.lowercase(Locale.getDefault()).endsWith(".mp4") || title.lowercase(Locale.getDefault()).endsWith(".m4a") || title.lowercase(Locale.getDefault()).endsWith(".m3u8")) {
            title = title.substringBeforeLast(".")
        }
        view.text = title
        // The colour and bold font are set on every bind, which undoes the orange colour from the
        // download and unzip states.
        view.setTextColor(view.getResources().getColor(R.color.Black))
        view.typeface = ArkLeserApplication.fontBold
    }

    companion object {
        private const val TAG = "ARK.[OwnedBookAdapter]"
    }
}
