/*
 * Drives a native RMSDK reader handle: pages are painted by the native side into an offscreen ARGB
 * bitmap, and finished frames come back through blit, which filters them with the reading theme
 * and shows them on the content view on the UI thread. Input, selection, painting, orientation and
 * async results are delegated to mCurrentState, which the StateFactory swaps through setStateID.
 * setViewport must run before painting has any effect: it sizes the draw rect, tells the native
 * reader the viewport size, and allocates the offscreen bitmap that native code draws into. close
 * shuts the state factory and then clears the view and the bitmap on the view's message queue.
 */
package com.adobe.reader.reader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.adobe.reader.ReaderMainActivity;
import com.adobe.reader.States.BaseState;
import com.adobe.reader.States.StateFactory;
import com.adobe.reader.reader.ui.RMSDKBookPageView;
import com.adobe.reader.reader.ui.theme.CustomTheme;
import com.adobe.reader.rmsdk.RMSDKWrapperCallbackParam;
import com.adobe.reader.rmsdk.RMSDK_API;
import com.adobe.reader.rmsdk.Types;
import com.adobe.reader.rmsdk.async.ReaderAsyncResult;
import com.adobe.reader.utils.Point;
import com.adobe.reader.utils.Size;

import no.quarivik.ebok.R;
import no.quarivik.ebok.util.HLog;

public class RMSDKReader extends ReaderBase{
    public static final String TAG = "ARK.[RMSDKReader]";

    protected RMSDKBookPageView mContentView;
    private CustomTheme mCustomTheme = null;
    // All reader drawings are restricted to this rect.
    protected Rect mDrawRect = new Rect(0, 0, 0, 0);

    protected int mBitmapClearColor = Color.WHITE;

    /**
     * Same instance as the inherited mCache; the constructor assigns both in one statement.
     */
    protected RMSDKPageCache mRMSDKPageCache;


    /**
     * Unfiltered bitmap from the latest blit; getBitmap returns it and, when not zoomed, it is
     * pushed into the page cache.
     */
    private Bitmap mOnScreenBitmap;


    /**
     * Navigation registers this reader for page-change callbacks; the state factory is created
     * last and receives this reader.
     */
    RMSDKReader(long readerHandle, Context context, RMSDKBookPageView contentView) {
        super(readerHandle, context);
        // The reader navigation object is created here together with the reader.
        mReaderNavigation = new RMSDKReaderNavigation(this);
        mReaderNavigation.registerForPageChange(this);
        mReaderState = new RMSDKReaderState(this);
        mContentView = contentView;
        mCache = mRMSDKPageCache = new RMSDKPageCache(this);
        mStateFactory = new StateFactory(this);
    }

    public void nullifyContentView()
    {
        // The field is read once into a local so that the null check and the call see the same
        // reference; the image is cleared before the reference is dropped, and blit and close
        // null-check the field afterwards.
        RMSDKBookPageView contentView = mContentView;
        if(contentView != null)
            contentView.setImageBitmap(null);
        mContentView = null;
    }

    @Override
    protected void configureReader() {
        super.configureReader();
    }

    @Override
    public void setReadingTheme(CustomTheme customTheme) {
        super.setReadingTheme(customTheme);
        mCustomTheme = customTheme;
    }

    @Override
    public SearchReader getSearchHelper() {
        return new RMSDKSearchReader(this);
    }

    @Override
    public void handleAsyncResult(ReaderAsyncResult arg) {
        // The base class handles the result first; the current state only receives it while a
        // context is still set.
        super.handleAsyncResult(arg);
        if(mContext == null)
            return;

        mCurrentState.handleAsyncResult(arg);
    }

    public void addPageInfoToCache(PageCache.PageInfo pageInfo) {
        mCache.addToNextPageQueue(pageInfo, false);
    }

    @Override
    void setStateID(StateID stateID) {
        // Without a state factory, mCurrentState keeps whatever state it already had.
        if (mStateFactory != null)
            mCurrentState = mStateFactory.getState(stateID);
    }

    @Override
    public OnPaintListener getPaintListener() {
        return mPaintListener;
    }

    @Override
    public Rect getReaderRect() {
        return mDrawRect;
    }

    @Override
    public void onClick(Point p) {
        super.onClick(p);
        // Coordinates are truncated to int, e.g. (10.7, 5.2) becomes (10, 5); enum ordinals are
        // what the native event API takes.
        sendMouseEvent(Types.MouseEventType.MOUSE_CLICK.ordinal(),
                Types.MouseButtonType.LEFT.ordinal(),
                Types.ModifierFlags.MF_LEFT.ordinal(), (int) p.x, (int) p.y);
    }

    @Override
    public boolean onLongPress(Point p) {
        super.onLongPress(p);
        // Word hit testing is skipped while zoomed; false is returned in either case.
        if (!isZoomed()) {
            hitTestForWord(p.x, p.y);
        }
        return false;

    }

    /**
     * Forwards the long press drag to the selection handle when not zoomed.
     */
    @Override
    public void onLongPressDragged(Point p) {
        super.onLongPressDragged(p);
        if (!isZoomed())
            onSelectionHandleDragged(p);
    }

    @Override
    public void blit(Bitmap bitmap) {
        // A null frame is ignored, leaving the previous on-screen bitmap and cache untouched.
        if(bitmap == null)
            return;
        mOnScreenBitmap = null;
        mOnScreenBitmap = bitmap;

        // mCustomTheme is dereferenced here, so setReadingTheme must have run before the first
        // blit; only the filtered copy is shown, while the raw bitmap is what gets cached.
        final Bitmap customBitmap = mCustomTheme.applyFilter(bitmap);

        // Zoomed frames are kept out of the page cache so the cached page stays unzoomed.
        if (!isZoomed()) {
            mCache.updateCurrentPageCache(mOnScreenBitmap);
        }

        ((Activity) mContext).runOnUiThread(() -> {
            RMSDKBookPageView contentView = mContentView;
            if(contentView != null){
                contentView.setImageBitmap(customBitmap);
            }
            else{
                HLog.w(TAG,"Thread trying to set mContentView's image bitmap after mContentView is set to null.");
            }
        });

        // mContext must be a ReaderMainActivity; the reader view is loaded when it is not visible
        // yet.
        if (!((ReaderMainActivity) mContext).isVisible(ReaderMainActivity.ViewType.READER_VIEW))
                ((Activity)mContext).runOnUiThread(() -> {
                    if (mContext != null)
                        ((ReaderMainActivity) mContext).loadView(ReaderMainActivity.ViewType.READER_VIEW);
                });

        // update position indicator
        mReaderNavigation.pageRendered(new ReaderNavigation.PageInfo(isFixedLayout(), (int) mReaderNavigation.currentPagePosition()));

        // The paint listener is told the frame is complete only after the view update is posted
        // and navigation is informed.
        if (mPaintListener != null)
            mPaintListener.onPaintEnd();
    }

    /**
     * Any existing selection is cleared first; the page position is truncated to int as
     * offsetType, null output params skip returning text and range, and the true flag requests
     * word selection.
     */
    private void hitTestForWord(double x, double y) {
        // Clear any existing selection.
        mCurrentState.clearSelection();

        int offsetType = (int) mReaderNavigation.currentPagePosition();
        RMSDK_API.reader_hitTestAndSelectText(mNativeReaderHandle, x, y, offsetType, null, null, true);
    }

    public void getBoxesByLocationUpdate(Location loc, double x, double y, boolean forExtend) {
        RMSDK_API.reader_getBoxesByLocationUpdate(mNativeReaderHandle, loc.getHandle(), x, y, forExtend);
    }

    /**
     * Passes the changed selection end points to the current selection.
     */
    @Override
    public boolean onSelectionChanged(Point beginPoint, Point endPoint) {
        if (mCurrentState.getSelection() != null) {
            mCurrentState.getSelection().onSelectionChanged(beginPoint, endPoint);
        }
        return false;
    }


    /**
     * Passes the dragging of a selection handle to the current selection.
     */
    public boolean onSelectionHandleDragged(Point p) {
        if (mCurrentState.getSelection() != null) {
            mCurrentState.getSelection().onSelectionHandleDragged(p);
        }
        return false;
    }

    private void sendMouseEvent(int type, int buttons, int mods, int x, int y) {
        // A zero handle means no native reader, so no event is created.
        if (mNativeReaderHandle != 0) {
            long nativeHandle = RMSDK_API.events_createMouseEvent(type,
                    buttons, mods, x, y);
            // The native event is released right after handling so it is not kept beyond this
            // call.
            RMSDK_API.reader_handleEvent(mNativeReaderHandle, nativeHandle);
            RMSDK_API.events_releaseEvent(nativeHandle);
        }
    }

    private boolean getGrabberHandles(Location startLoc, Location endLoc,
                                      RMSDKWrapperCallbackParam startTopleftX, RMSDKWrapperCallbackParam startTopleftY,
                                      RMSDKWrapperCallbackParam startBottomrightX, RMSDKWrapperCallbackParam startBottomrightY,
                                      RMSDKWrapperCallbackParam endTopleftX, RMSDKWrapperCallbackParam endTopleftY) {

        // Passes the native handles of both locations; the results are delivered through the
        // callback params.
        return RMSDK_API.reader_getGrabberHandles(mNativeReaderHandle,
                startLoc.getHandle(), endLoc.getHandle(), startTopleftX,
                startTopleftY, startBottomrightX, startBottomrightY,
                endTopleftX, endTopleftY);
    }

    private boolean hitTestAndSelectText(Point p, int offsetType,
                                         RMSDKWrapperCallbackParam text, RMSDKWrapperCallbackParam range,
                                         boolean searchForWordSelection) {

        return RMSDK_API.reader_hitTestAndSelectText(mNativeReaderHandle, p.x,
                p.y, offsetType, text, range, searchForWordSelection);
    }

    @Override
    public void updateCurrentScreenAnnotations(ContentRange[] arrayOfContentRange) {
        // Every range is added as an annotation highlight; no repaint is triggered here.
        for (ContentRange annotationsInRange: arrayOfContentRange){
            addHighlight(Types.HIGHLIGHT_TYPE.HT_ANNOTATION,
                    annotationsInRange.getLocationRange());
        }
    }

    @Override
    public void onOrientationChange() {
        super.onOrientationChange();
        mCurrentState.onOrientationChange();
    }

    @Override
    public void setZoomed(boolean zoomed){
        super.setZoomed(zoomed);
        // Leaving zoom forces the next navigation to refresh even when the page offset is
        // unchanged (see shouldHandleInternalNavigation).
        if(!zoomed) {
            mForcePageRefresh = true;
        }
        finishAction();
    }

    @Override
    public void finishAction() {
        mCurrentState.finishAction();
    }

    @Override
    public CustomTheme getTheme() {
        super.getTheme();
        // The theme stored by setReadingTheme is returned instead of the base class's result.
        return mCustomTheme;
    }

    @Override
    public void totalPageCountReady(int totalPages) {
    }

    @Override
    public void willNavigate(){
        finishAction();
    }

    protected void clearSelection(){
        mCurrentState.finishAction();
    }

    public boolean shouldHandleInternalNavigation(double offsetVal){
        // For example, with the current position 12.0 and offsetVal 12.0 this is false unless a
        // forced refresh is pending.
        return mReaderNavigation.currentPagePosition() != offsetVal || mForcePageRefresh;
    }

    public void setForcedPageRefresh(boolean flag){
        mForcePageRefresh = flag;
    }

    @Override
    public boolean shouldInvertPageCache() {
        return false;
    }

    @Override
    public void handleEvent(int arg, RMSDKWrapperCallbackParam x, RMSDKWrapperCallbackParam y, RMSDKWrapperCallbackParam range){
        mCurrentState.handleEvent(arg, x, y, range);
    }

    /**
     * Returns the bitmap last blitted to the screen.
     */
    @Override
    public Bitmap getBitmap() {
        return mOnScreenBitmap;
    }

    /**
     * Repaints the current page.
     */
    @Override
    public void paint() {
        paint(-1);
    }

    @Override
    public void paint(int bookSurfaceInfo) {
        // Painting is a no-op until setViewport has allocated the offscreen bitmap.
        if (mOffscreenBitmap == null ) return;
        mCurrentState.paint(bookSurfaceInfo);
    }

    /**
     * Renders document to offscreen buffer.
     */
    public void paintToOffScreenBuffer(int bookSurfaceInfo) {
        // The buffer is cleared to mBitmapClearColor first so that areas the native reader does
        // not draw show the clear color instead of the previous frame.
        mOffscreenBitmap.eraseColor(mBitmapClearColor);

        int x = mDrawRect.left;
        int y = mDrawRect.top;
        int width = mDrawRect.width();
        int height = mDrawRect.height();

        // The native reader draws into the bitmap registered by reader_setSurface, limited to
        // mDrawRect.
        RMSDK_API.reader_paint(mNativeReaderHandle, x, y, width, height, mSelectionColor, bookSurfaceInfo);
    }

    @Override
    public Bitmap getOffscreenBitmap() {
        return mOffscreenBitmap;
    }

    @Override
    public View getContentView() {
        return mContentView;
    }

    /**
     * Notifies reader on viewport change.
     */
    @Override
    public void viewportChanged(int newWidth, int newHeight) {
        super.viewportChanged(newWidth, newHeight);
        // Rect.set takes right and bottom, so mRect's width equals newWidth only when its left
        // edge is 0.
        mRect.set(mRect.left, mRect.top, newWidth, newHeight);
        setViewport(new Size(newWidth, newHeight), true);
    }

    @Override
    public void setViewport(Size size, boolean invalidate) {
        // Sizes are truncated to int for the rect and bitmap but rounded up for the native
        // viewport; e.g. 720.5 gives a 720-pixel bitmap and a 721 viewport.
        mDrawRect.set(mRect.left, mRect.top, (int) size.mWidth, (int) size.mHeight);
        RMSDK_API.reader_setViewport(mNativeReaderHandle, Math.ceil(size.mWidth), Math.ceil(size.mHeight), true, mCurrentState.getState().getNumVal());
        // A new bitmap is allocated on every viewport change and registered as the native surface
        // before the base class is updated.
        mOffscreenBitmap = Bitmap.createBitmap((int) size.mWidth, (int) size.mHeight, Bitmap.Config.ARGB_8888);
        RMSDK_API.reader_setSurface(mNativeReaderHandle, mOffscreenBitmap);
        super.setViewport(size, invalidate);
    }

    @Override
    @SuppressWarnings("all")
    protected void finalize() throws Throwable {
        super.finalize();
        Log.e(TAG, getClass().getName() + " Destroyed!");
    }

    /**
     * Closes the reader, then clears the content view and the offscreen buffer.
     */
    @Override
    public void close() {
        super.close();

        if(mStateFactory != null) {
            mStateFactory.close();
        }

        if (mPaintListener != null)
            mPaintListener.onPaintEnd();

        // mContentView is dereferenced directly here, so close must run before nullifyContentView;
        // the view and the offscreen bitmap are cleared on the view's message queue.
        mContentView.post(() -> {
            RMSDKBookPageView contentView = mContentView;
            if(contentView != null)
                contentView.setImageBitmap(null);
            mOffscreenBitmap = null;
        });
    }

    @Override
    public LocationRange getSelectedRange(int index) {
        // Null-safe against both a missing state and an empty selection.
        TextSelection selection = (mCurrentState == null) ? null : mCurrentState.getSelection();
        return (selection != null) ? selection.mRange : null;
    }

    /**
     * Highlights the current selection and adds it as an annotation to the record.
     */
    @Override
    public int highlightCurrentSelection() {
        // -1 is returned, after a toast, when there is no selection or its range is invalid.
        int addedIndex = -1;

        if (mCurrentState.getSelection() == null
                || !mCurrentState.getSelection().mRange.isValid()) {
            Toast.makeText(mContext,
                            mContext.getString(R.string.STRING_ADD_HIGHLIGHT_ERROR),
                            Toast.LENGTH_SHORT).show();
            return addedIndex;
        }

        addedIndex = addHighlight(Types.HIGHLIGHT_TYPE.HT_ANNOTATION, mCurrentState.getSelection().mRange);

        // The adapter returns null when its reader reference has been cleared; only a non-null
        // item is added to the record.
        BookmarkItem newBookmark =
                mBookmarkAdapter.createAnnotationWithRangeText(mCurrentState.getSelection().mRange);

        if(newBookmark != null) {
            mRecord.addBookmark(newBookmark);
        }

        paint();

        return addedIndex;
    }


    /**
     * Highlights the given range and repaints when it was added.
     */
    @Override
    public boolean highlightSelectionWithEndpoints(
            LocationRange range,
            String serializedAnnotation) {

        boolean added = super.highlightSelectionWithEndpoints(range, serializedAnnotation);

        // Repaints only when the base class reports that the highlight was added.
        if (added) paint();

        return added;
    }

    @Override
    public void removeHighlight(BookmarkItem bm) {
        super.removeHighlight(bm);

        // Repaints only for a non-null bookmark.
        if (bm != null) {
            paint();
        }
    }

    @Override
    public void pageNavigated(ReaderNavigation.PageInfo pageInfo) {

    }

    @Override
    public void pageRenderer(ReaderNavigation.PageInfo pageInfo) {

    }

    @Override
    public void pageNavigatedOrRefreshed(ReaderNavigation.PageInfo pageInfo) {

    }
}
