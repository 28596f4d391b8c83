/*
 * Answers questions about bookmarks and annotations on the reader's current page and builds new
 * bookmark items. The reader is held through a weak reference, so each method first checks that it
 * is still alive and, where page positions are needed, loaded. Page membership is decided by
 * comparing item start and end Locations with the navigation's page start and end. The list scans
 * stop at the first item past the page, so they rely on the passed lists being sorted, and
 * binarySearch needs the BookmarkItem natural ordering.
 */
package com.adobe.reader.reader;

import android.util.Log;

import com.adobe.reader.ReaderApp;
import com.adobe.reader.rmsdk.Types;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import no.quarivik.ebok.R;

public class ReaderBookmarkAdapter {
    public static final String TAG = "ARK.[BookmarkAdapter]";

    /**
     * Weak so the adapter does not keep the reader alive; when the reader is gone, methods return
     * false, null or an empty list.
     */
    private WeakReference<ReaderBase> mReader;

    public ReaderBookmarkAdapter(ReaderBase reader) {
        mReader = new WeakReference<>(reader);
    }

    /*
     * Whether current page has bookmark.
     */
    public boolean currentPageHasBookmark(List<BookmarkItem> bookmarks) {
        ArrayList<BookmarkItem> currentPageBookmarks = null;

        // An empty list skips the page lookup, which creates and releases a native probe bookmark.
        if (bookmarks.size() > 0) {
            currentPageBookmarks = getBookmarksOnCurrentPage(bookmarks);
        }

        return currentPageBookmarks != null && currentPageBookmarks.size() > 0;
    }

    public boolean bookmarkIsOnCurrentPage(BookmarkItem bm)
    {
        boolean retVal = false;
        ReaderBase reader = mReader.get();
        if (reader == null || !reader.isLoaded()) {
            Log.e(TAG, "ReaderBookmarkAdapter.bookmarkIsOnCurrentPage(): Reader not ready yet!!");
            return false;
        }

        Location currentPageStart = reader.getNavigationController().pageStart();
        Location currentPageEnd = reader.getNavigationController().pageEnd();

        // Only plain bookmarks with valid locations qualify; record types other than PDF and EPUB
        // always give false.
        if(bm.isBookmark() && bm.hasValidLocations())
        {
            // A bookmark is on the page if its start location matches the start location of the page.
            if (reader.getRecType() == Types.RECORD_TYPE.PDF) {
                if (bm.getStartLocation().compare(currentPageStart)
                        == Location.COMPARISION_RESULT.SAME)
                    retVal = true;
            }
            else if (reader.getRecType() == Types.RECORD_TYPE.EPUB) {
                Location bmsl = bm.getStartLocation();

                // EPUB bookmarks match when their start is not ASCEND against the page start but
                // is ASCEND against the page end, so a start equal to the page end is excluded.
                if (!(bmsl.compare(currentPageStart) == Location.COMPARISION_RESULT.ASCEND) &&
                        bmsl.compare(currentPageEnd) == Location.COMPARISION_RESULT.ASCEND)
                    retVal = true;
            }
        }

        return retVal;
    }

    public BookmarkItem createBookmarkOnCurrentPage()
    {
        ReaderBase reader = mReader.get();
        if (reader == null) {
            Log.e(TAG, "ReaderBookmarkAdapter.createBookmarkOnCurrentPage(): Invalid reader.");
            return null;
        }

        Location currentPageStart = reader.getNavigationController().pageStart();
        // The caller owns the returned item and must release it, as getBookmarksOnCurrentPage
        // does.
        return BookmarkItem.CreateWithCurrentDate(currentPageStart);
    }

    public ArrayList<BookmarkItem> getBookmarksOnCurrentPage(List<BookmarkItem> bookmarks)
    {
        ArrayList<BookmarkItem> bookmarksOnCurrentPage = new ArrayList<>();
        BookmarkItem currentPageBookmark = createBookmarkOnCurrentPage();
        // A miss gives -(insertion point) - 1, turned back into the insertion point, e.g. -4
        // becomes 3; the loop then collects consecutive items from there until the first one not
        // on the page.
        int startIndex = Collections.binarySearch(bookmarks, currentPageBookmark);
        if (startIndex < 0)
            startIndex = -startIndex - 1;

        for (int i = startIndex; i<bookmarks.size(); i++){
            BookmarkItem bm = bookmarks.get(i);
            if(!bookmarkIsOnCurrentPage(bm))
                break;
            bookmarksOnCurrentPage.add(bm);
        }

        // The probe bookmark is only used as a search key and is released here.
        currentPageBookmark.release();
        return bookmarksOnCurrentPage;
    }

    /**
     * Returns the annotations that overlap the current page.
     */
    public ArrayList<BookmarkItem> getAnnotationsOnCurrentPage(List<BookmarkItem> annotations)
    {

        ReaderBase reader = mReader.get();
        if (reader == null || !reader.isLoaded()) {
            Log.e(TAG, "ReaderBookmarkAdapter.createBookmarkOnCurrentPage(): Reader is not ready yet!!.");
            return new ArrayList<>(); // Reader is not ready yet!!!
        }

        ArrayList<BookmarkItem> annotationsOnCurrentPage = new ArrayList<>();

        Location currentPageStart = reader.getReaderNavigation().pageStart();
        Location currentPageEnd = reader.getReaderNavigation().pageEnd();

        int i = 0;
        // 1. Find annotations that overlap with the page.
        //

        // 1.1 Skip the annotations while their end compares as ASCEND to the page start.
        while (i < annotations.size()) {
            BookmarkItem bm = annotations.get(i);
            if(bm.getEndLocation().compare(currentPageStart) != Location.COMPARISION_RESULT.ASCEND)
                break;
            i++;
        }
        // 1.2  Add annotations till the annotation start is > page end.
        while (i < annotations.size()) {
            BookmarkItem bm = annotations.get(i);

            // Non-annotation items are skipped without ending the scan.
            if (bm.isAnnotation()) {
                Location bmsl = bm.getStartLocation();
                Location bmel = bm.getEndLocation();
                boolean add = false;
                boolean breakOut = false;
                // An annotation starting ASCEND against the page start is added if its end is not
                // ASCEND against the page start. Otherwise it is added unless its start is DESCEND
                // against the page end, and such a start ends the whole scan because later items
                // start later.
                if (bmsl.compare(currentPageStart) == Location.COMPARISION_RESULT.ASCEND) {
                    add = bmel.compare(currentPageStart) != Location.COMPARISION_RESULT.ASCEND;
                }
                else {
                    add = !(bmsl.compare(currentPageEnd) == Location.COMPARISION_RESULT.DESCEND);
                    if(!add)
                        breakOut = true;
                }
                if(add)
                    annotationsOnCurrentPage.add(bm);
                else if(breakOut)
                    return annotationsOnCurrentPage;
            }
            i++;
        }
        return annotationsOnCurrentPage;
    }

    public BookmarkItem createAnnotationWithRangeText(LocationRange location) {
        ReaderBase reader = mReader.get();
        if (reader == null) {
            Log.e(TAG, "ReaderBookmarkAdapter.createAnnotationWithRangeText(): Invalid reader.");
            return null;
        }

        // add annotation to model.
        BookmarkItem bm = BookmarkItem.CreateAnnotationWithCurrentDate(location);

        String chapterTitle = bm.getChapterTitle();
        // The chapter title is wrapped in the localized bookmark title format.
        chapterTitle = String.format(ReaderApp.getAppContext().getString(R.string.STRING_BOOKMARK_TITLE),
                chapterTitle);
        bm.setChapterTitle(chapterTitle);

        String hightLightedText = reader.getRangeText(location);

        // Runs of whitespace become single spaces before trimming, e.g. "a\n\n  b " becomes "a b".
        hightLightedText = hightLightedText.replaceAll("\\s+", " ");
        hightLightedText = hightLightedText.trim();
        bm.setHighlightedText(hightLightedText);
        return bm;
    }


    /**
     * Compares the bookmark with the given location.
     * It is determined based on bookmark start and end points.
     *   1. if location < bookmark start point then it is before
     *   2. if location > bookmark end point then it is after
     *   3. Otherwise it is included.
     *
     */
    public Location.COMPARISION_RESULT compareLocationWithBookmark(BookmarkItem bookmark, Location location) {
        ReaderBase reader = mReader.get();
        if (reader == null) {
            Log.e(TAG, "ReaderBookmarkAdapter.compareLocationWithBookmark(): Invalid reader.");
            // null (reader gone) is distinct from INVALID (unusable bookmark locations).
            return null;
        }

        Location.COMPARISION_RESULT result = Location.COMPARISION_RESULT.INVALID;

        Location bookmarkStartLocation = bookmark.getStartLocation();

        if(!bookmarkStartLocation.isValid())
            return Location.COMPARISION_RESULT.INVALID;

        result = bookmarkStartLocation.compare(location);

        // Only when the start is ASCEND or SAME does the end decide: SAME is returned when the end
        // is DESCEND or SAME, otherwise the end's comparison is returned; a DESCEND start is
        // returned as is.
        if (result == Location.COMPARISION_RESULT.ASCEND || result == Location.COMPARISION_RESULT.SAME) {
            Location bookmarkEndLocation = bookmark.getEndLocation();

            if(!bookmarkEndLocation.isValid())
                return Location.COMPARISION_RESULT.INVALID;

            result = bookmarkEndLocation.compare(location);

            if (result == Location.COMPARISION_RESULT.DESCEND || result == Location.COMPARISION_RESULT.SAME)
                return Location.COMPARISION_RESULT.SAME;
        }

        return result;
    }

    public void close() {
    }

    /**
     * Returns the first annotation on the current page that contains the text at the given coordinates.
     */
    List<BookmarkItem> getAnnotatoinsByCoordinate(double x, double y) {
        ReaderBase reader = mReader.get();
        if (reader == null){
            Log.e(TAG, "ReaderBookmarkAdapter.getAnnotatoinsByCoordinate(): Invalid reader.");
            return null;
        }
        List<BookmarkItem> returnValue = null;

        // The hit location is released at the end whether or not it is valid.
        Location hitLoct = reader.hitTestForText(x, y, false);
        if (hitLoct.isValid()) {
            List<BookmarkItem> pageAnnotations = reader.getBookmarkAdapter()
                    .getAnnotationsOnCurrentPage(
                            reader.getRecord().getBookmarks());

            // Returns null when the hit is invalid or the page has no annotations, and an empty
            // list when none contains the hit; only the first match is added.
            if((pageAnnotations != null) && pageAnnotations.size() > 0) {
                returnValue = new ArrayList<BookmarkItem>();
                for (BookmarkItem annotation: pageAnnotations){
                    if (compareLocationWithBookmark(annotation, hitLoct)
                            == Location.COMPARISION_RESULT.SAME) {
                        returnValue.add(annotation);
                        break;
                    }
                }
            }
        }
        hitLoct.release();
        return returnValue;
    }

}
