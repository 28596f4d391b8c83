/*
 * Caches rendered pages around the page on screen. Up to two pages ahead and two behind are kept
 * in deques, and the current bitmap is held separately. Subclasses fill the cache in
 * updateCurrentPageCache and call notifyUpdateComplete to run the listener set by
 * onCacheCompleted. A cached page is held as a bitmap or as compressed bytes that are decompressed
 * on read. Setting a viewport stores the new size and empties both queues, so pages rendered for
 * the old size are dropped.
 */
package com.adobe.reader.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.reader.reader.ui.theme.CustomTheme;
import com.adobe.reader.utils.Utils;

import java.util.Deque;
import java.util.LinkedList;

public abstract class PageCache {
    final int FORWARD_PAGES_CACHE_COUNT = 2;
    final int BACKWARD_PAGES_CACHE_COUNT = 2;

    public static interface CacheUpdateListener {
        public void run ();
    }

    public PageCache() {
        mCachedPrevPages = new LinkedList<PageInfo>();
        mCachedNextPages = new LinkedList<PageInfo>();

        mImageSize = new Rect();
        mViewportChanged = false;
    }

    public abstract void updateCurrentPageCache(Bitmap currPage);

    /**
     * Reports only the forward count.
     */
    public int getNumPagesToCache() { return FORWARD_PAGES_CACHE_COUNT; }

    public int getNextPagesCacheLength() { return mCachedNextPages.size(); }
    public int getPrevPagesCacheLength() { return mCachedPrevPages.size(); }

    protected Deque<PageInfo> mCachedPrevPages;						// Cache pages from first one to last one
    protected Deque<PageInfo> mCachedNextPages;						// Same as above
    protected Bitmap          mCurrentPage;					// Current page that the viewport is centred on
    protected CacheUpdateListener mCachedUpdateListener;
    protected Rect mImageSize;
    protected boolean mViewportChanged;

     public static class PageInfo {
        /**
         * Set by the byte constructor or by compressToByteArray; when it is non-null, getBitmap
         * decompresses it.
         */
        private byte[] mPage;			// Compressed page
        private Bitmap origBitmap	= null;
        private long   mStartLocation;	// Start location of the page
        /**
         * Both constructors leave this at -1.
         */
        private double mPageNo;

        public PageInfo( byte[] page, long startLocation){
            mPage 			 = page;
            mStartLocation = startLocation;
            mPageNo  = -1;
        }

        public PageInfo( Bitmap page, long startLocation){
            origBitmap	= page;
            mStartLocation		= startLocation;
            mPageNo	= -1;
        }

        /**
         * Swaps the bitmap for its compressed bytes; this does nothing when no bitmap is held, so
         * a second call is harmless.
         */
        public void compressToByteArray(){
            if ( origBitmap == null)
                return ;

            mPage = Utils.compress( origBitmap);
            origBitmap = null;
        }

        public Bitmap getBitmap() {
            // The raw bitmap is returned only when no compressed bytes exist; otherwise the bytes
            // are decompressed on every call.
            return( mPage == null && origBitmap != null) ? origBitmap : Utils.decompress( mPage);
        }

        public long getStartLocation() {
            return mStartLocation;
        }

        public double getPageNo() {
            return mPageNo;
        }
    }

    /**
     * Both take from the head of their queue and return null when it is empty.
     */
    public PageInfo extractNext() { return( mCachedNextPages.size() > 0) ? mCachedNextPages.removeFirst() : null; }
    public PageInfo extractPrev() { return( mCachedPrevPages.size() > 0)  ? mCachedPrevPages.removeFirst() : null;	}

    public Bitmap getCurrent(CustomTheme theme) {
        if(theme != null && mCurrentPage != null) {
            return theme.applyFilter(mCurrentPage);
        }
        return mCurrentPage;
    }

    public Bitmap getCurrentPage() {
        return mCurrentPage;
    }

    public void addToNextPageQueue(PageInfo pageInfo, boolean clear) {
        // clear does not empty the queue; it chooses the end. Example with [A,B] full: passing
        // true with C gives [C,A], and passing false gives [B,C].
        if(clear) {
            if(mCachedNextPages.size() == FORWARD_PAGES_CACHE_COUNT) {
                mCachedNextPages.removeLast();
            }
            mCachedNextPages.addFirst(pageInfo);
        } else {
            if(mCachedNextPages.size() == FORWARD_PAGES_CACHE_COUNT) {
                mCachedNextPages.removeFirst();
            }
            mCachedNextPages.addLast(pageInfo);
        }
    }

    public PageInfo getLastFromNextPageCache() {
        return( mCachedNextPages.size() > 0) ? mCachedNextPages.getLast() : null;
    }

    public void addToPrevPageQueue(PageInfo pageInfo)
    {
        // The newest page goes to the front and the oldest is evicted from the back, so
        // extractPrev returns the most recently added page.
        if ( mCachedPrevPages.size() == BACKWARD_PAGES_CACHE_COUNT) {
            mCachedPrevPages.removeLast();
        }

        mCachedPrevPages.addFirst( pageInfo);
    }

    public void onCacheCompleted(CacheUpdateListener listener)  {
        // Only one listener is kept, and a later call replaces it.
        mCachedUpdateListener = listener;
    }

    public void setCurrentPage(Bitmap currPage) {
        mCurrentPage = currPage;
    }

    protected void notifyUpdateComplete() {
        if(mCachedUpdateListener != null) {
            mCachedUpdateListener.run();
        }
    }

    public void setViewport(Rect rect) {
        // Copies the coordinates, so later changes to the caller's rect have no effect here.
        mImageSize.set(rect.left, rect.top, rect.right, rect.bottom);
        mViewportChanged = true;
        clearCache();
    }
    public void clearCache() {
        clearCachedPrevPages();
        clearCachedNextPages();
    }

    public void close() {
        clearCache();
        mCurrentPage = null;
        // After close, notifyUpdateComplete does nothing until a new listener is set.
        mCachedUpdateListener = null;
    }

    public void clearCachedPrevPages() {
        if(mCachedPrevPages != null) {
            mCachedPrevPages.clear();
        }
    }

    public void clearCachedNextPages() {
        if(mCachedNextPages != null) {
            mCachedNextPages.clear();
        }
    }
}
