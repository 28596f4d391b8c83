/*
 * Reader that shows content in an RMSDKWebView while the native SDK handle drives layout and
 * navigation. The constructor wires up a Readium navigation object, registering this reader as its
 * page-change listener, along with a web-view page cache, a state object and a media overlay
 * control. Margin, font size and viewport changes are saved in the reader state, then forwarded to
 * the native side with the current state value. Native events arrive in handleEvent. The
 * current-pages-info event updates the navigation's page range, position and fixed-layout flag,
 * and on first load the page count. It then reports the render and navigation and marks the reader
 * READY.
 */
package com.adobe.reader.reader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import com.adobe.reader.ReaderMainActivity;
import com.adobe.reader.contentInfo.ContentRecord;
import com.adobe.reader.reader.ui.RMSDKWebView;
import com.adobe.reader.rmsdk.RMSDKWrapperCallbackParam;
import com.adobe.reader.rmsdk.RMSDK_API;
import com.adobe.reader.rmsdk.Types;
import com.adobe.reader.rmsdk.async.ReaderAsyncResult;
import com.adobe.reader.utils.Size;
import com.adobe.reader.utils.Utils;

public class ReadiumReader extends ReaderBase
{
    public static final String TAG = "ARK.[ReadiumReader]";
    RMSDKWebView mWebView;
    /**
     * Cleared by the first current-pages-info event that gets past the orientation check.
     * mTotalPageCount is set only at that point, and only for fixed layout.
     */
    boolean mIsFirstLoad = true;
    int mTotalPageCount = 0;

    @Override
    public SearchReader getSearchHelper()
    {
        return new ReadiumSearchReader(this);
    }

    @Override
    public Bitmap getBitmap()
    {
        // The bitmap is the page cache's current page, not a fresh capture of the web view.
        return getCache().getCurrent(null);
    }

    @Override
    public View getContentView()
    {
        return mWebView;
    }

    public ReadiumReader(long nativeReaderHandle, Context context, RMSDKWebView webView)
    {
        super(nativeReaderHandle, context);
        mReaderNavigation = new ReadiumReaderNavigation(this);
        // Registering here makes this reader's willNavigate run before every navigation request.
        mReaderNavigation.registerForPageChange(this);
        mWebView = webView;
        mCache =  new ReadiumPageCache(mWebView, this);
        mReaderState = new ReadiumReaderState(this);
        mMediaOverlayControl = new MediaOverlayControl(this);
    }

    @Override
    void setStateID(StateID stateID)
    {
    }

    @Override
    public void setMargins(ContentRecord.MARGIN_SIZE margin_size)
    {
        mReaderState.setMargin(margin_size);
        Rect margins = ContentRecord.getMargin(margin_size);
        // 16 is added to each horizontal side, then each side is multiplied by mDPI and halved.
        // For example, a left margin of 10 with mDPI 2 gives (26 * 2) / 2 = 26.
        margins.left += 16;
        margins.right += 16;

        RMSDK_API.reader_setMargins(mNativeReaderHandle,
                (margins.top * mDPI) / 2.0,
                (margins.right * mDPI) / 2.0,
                (margins.bottom * mDPI) / 2.0,
                (margins.left * mDPI) / 2.0,
                mState.getNumVal());
    }

    @Override
    public boolean hasFontOptions()
    {
        return !isFixedLayout();
    }

    @Override
    protected void setFixedLayout(boolean isFixedLayout)
    {
        // Pinch zoom is enabled only for fixed-layout content, and the web view is touched only
        // when the flag actually changes.
        if (mIsFixedLayout != isFixedLayout)
        {
            mIsFixedLayout = isFixedLayout;
            mWebView.setPinchZoomEnabled(isFixedLayout);
        }
    }

    @Override
    public void setFontSize(int fontSize)
    {
        mReaderState.setFont(fontSize);

        // The native font size is 1.5 times the stored one, truncated: 15 becomes 22.5, then 22.
        RMSDK_API.reader_setFontSize(mNativeReaderHandle,
                (int)(fontSize * 1.5f),
                mState.getNumVal());
    }

    @Override
    public boolean scaleTo(float scale)
    {
        // For fixed layout, the web view's current size is sent again as the viewport. The method
        // always reports false.
        if (isFixedLayout())
        {
            Size viewport = new Size(mWebView.getWidth(), mWebView.getHeight());
            setViewport(viewport, true);
        }

        return false;
    }

    @Override
    public boolean resetZoom()
    {
        mWebView.exitZoom();
        return false;
    }

    @Override
    public MediaOverlayControl getMediaOverlay()
    {
        return mMediaOverlayControl;
    }

    @Override
    public boolean isBookLoaded()
    {
        return true;
    }

    @Override
    public boolean isReadiumBased()
    {
        return true;
    }

    @Override
    public void viewportChanged(int width, int height)
    {
        super.viewportChanged(width, height);
        // Keeps the left/top of mRect and sets its right/bottom to the new width/height before the
        // cache gets it.
        mRect.set(mRect.left, mRect.top, width, height);

        Size viewport = new Size(width, height);
        setViewport(viewport, true);
        mCache.setViewport(mRect);
        mCache.updateCurrentPageCache(null);
    }

    @Override
    public void paint()
    {
        // Nothing to do...
    }

    @Override
    public void pageDisplayAnimationEnd()
    {
        super.pageDisplayAnimationEnd();

        if (mCache != null)
            mCache.updateCurrentPageCache(null);
    }

    // orientationChange handled in handleEvent -> READER_REPORT_CURRENT_PAGES_INFO

    @Override
    public void setViewport(Size viewport, boolean orientationChange)
    {
        // When the record's thumbnail is flagged as new, the reader is forced to restore at the
        // cover, and the next rendered content is saved as the thumbnail. willNavigate clears this
        // listener, so a navigation that starts before rendering drops the capture.
        if (mRecord.isThumbnailNew())
        {
            ((ReadiumReaderState) mReaderState).forceRestoreAtCoverPage();
            mWebView.setRenderingListener(new WebViewRenderingListener()
            {
                @Override
                public void onContentRendered()
                {
                    mRecord.setThumbnail(getBitmap());
                }
            });
        }

        // Dimensions are rounded up to whole units before they are sent to the native side.
        RMSDK_API.reader_setViewport(mNativeReaderHandle,
                Math.ceil(viewport.mWidth),
                Math.ceil(viewport.mHeight),
                true, mState.getNumVal());

        super.setViewport(viewport, orientationChange);
    }

    @Override
    public void handleEvent(int msgId, RMSDKWrapperCallbackParam  p1,
                            RMSDKWrapperCallbackParam  p2,
                            RMSDKWrapperCallbackParam  p3)
    {
        // Events that arrive after close are logged and dropped before the base class sees them.
        if (mState == StateID.CLOSED)
        {
            Log.w(TAG, "Event occurred after reader was closed" + msgId);
            return;
        }

        super.handleEvent(msgId, p1, p2, p3);

        // msgId is used directly as an index into the MSG_TYPE values array.
        switch (Types.MSG_TYPE.values()[msgId])
        {
            case READER_REPORT_INTERNAL_NAVIGATION:
            {
// internal means user has clicked on page link in
// HTML content itself within the reader

// Sent when navigation has been directed through links. e.g. clicking a link
// or js such as document.location.href=<...>.
                if (!((ReaderMainActivity)mContext).isVisible(ReaderMainActivity.ViewType.READER_VIEW))
                {
                    ((Activity) mContext).runOnUiThread(
                            () -> ((ReaderMainActivity) mContext).loadView(ReaderMainActivity.ViewType.READER_VIEW));
                }

                // paint does nothing in this class, so only the view switch above has any effect.
                paint();
            }
            break;
            case READER_REPORT_CURRENT_PAGES_INFO:
            {
                // ret records whether a reference was added to the pages-info handle in p2, so the
                // finally block releases it exactly once, including on the early return and on
                // exceptions.
                boolean ret = false;
                try
                {
                    if (mReaderNavigation != null)
                    {
                        RMSDK_API.cpi_addRef(p2.longVal);
                        ret = true;
                    }

                    // After an orientation change, but not on first load, reflowable content jumps
                    // back to the position saved before the change. This event's remaining updates
                    // are then skipped.
                    if (mIsPageOrientationChanging && !mIsFirstLoad)
                    {
                        mIsPageOrientationChanging = false;
                        if (!isFixedLayout())
                        {
                            mReaderNavigation.navigateToPagePosition(mPagePositionBeforeOrientationChange);
                            return;
                        }
                    }

                    mReaderNavigation.setPageStart(getScreenBeginning());
                    mReaderNavigation.setPageEnd(getScreenEnd());
                    // p3 carries both the page position (doubleVal) and the fixed-layout flag
                    // (longVal).
                    mReaderNavigation.setPagePosition(p3.doubleVal);
                    setFixedLayout(Utils.toBool((int)p3.longVal));

                    // The total page count is read only on the first load and only for fixed
                    // layout. Reflowable content gets no count here.
                    if (mIsFirstLoad)
                    {
                        if (isFixedLayout())
                        {
                            mTotalPageCount = RMSDK_API.cpi_getTotalPageCount(p2.longVal);
                            mReaderNavigation.setPageCount(mTotalPageCount);
                        }

                        mIsFirstLoad = false;
                    }

                    ReaderNavigation.PageInfo navInfo
                            = new ReaderNavigation.PageInfo(isFixedLayout(),
                            (int) mReaderNavigation.currentPagePosition());
                    // Order: pageRendered first, then the state becomes READY, then
                    // pageNavigatedOrRefreshed, then pageNavigated. Each of the three clears the
                    // navigation's pending flag.
                    mReaderNavigation.pageRendered(navInfo);
                    mState = StateID.READY;
                    mReaderNavigation.pageNavigatedOrRefreshed(navInfo);
                    mReaderNavigation.pageNavigated(navInfo);

                    mPaintListener.onPaintEnd();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    if (ret)
                        RMSDK_API.cpi_release(p2.longVal);
                }
            }
            break;
        }
    }

    @Override
    public void totalPageCountReady(int pageCount)
    {
    }

    @Override
    public void willNavigate()
    {
        // Runs before each navigation. It drops focus and any pending thumbnail-capture listener
        // set in setViewport.
        mWebView.clearFocus();
        mWebView.setRenderingListener(null);
    }

    @Override
    public void handleAsyncResult(ReaderAsyncResult result)
    {
    }

    @Override
    public boolean shouldInvertPageCache()
    {
        return false;
    }

    @Override
    public void pageRenderer(ReaderNavigation.PageInfo pageInfo)
    {
    }

    @Override
    public void pageNavigated(ReaderNavigation.PageInfo pageInfo)
    {
    }

    @Override
    public void pageNavigatedOrRefreshed(ReaderNavigation.PageInfo pageInfo)
    {
    }

    @Override
    public void onPause()
    {
        // Pausing and resuming are forwarded to the web view after the base class has handled
        // them.
        super.onPause();
        mWebView.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        mWebView.onResume();
    }
}
