/*
 * Wraps the native reader handle to move between pages, keep track of the current page range, and
 * build the navigation trees for the table of contents, page list, landmarks, and the lists of
 * tables, illustrations and figures. Every navigation request sets a pending flag and calls
 * willNavigate on the listeners before it asks the native SDK to move. The reader later reports
 * back through pageRendered, pageNavigated or pageNavigatedOrRefreshed, which clear the flag and
 * pass the event on to the listeners. The reader also pushes in the page position, page count and
 * start/end locations through setters, and boundary checks and progress reporting read them back.
 * Navigation trees are built on first request and reused after that.
 */
package com.adobe.reader.reader;

import android.util.Log;

import com.adobe.reader.ReaderMainActivity;
import com.adobe.reader.contentInfo.ContentRecord;
import com.adobe.reader.rmsdk.RMSDKWrapperCallbackParam;
import com.adobe.reader.rmsdk.RMSDK_API;
import com.adobe.reader.rmsdk.Types;
import com.adobe.reader.utils.Tree;
import com.adobe.reader.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

// the basic functionality we provide to the user.
public class ReaderNavigation
{
    /**
     * Immutable value handed to listeners for the page just shown: whether the layout is fixed,
     * and the page number (the current page position truncated to an int by the caller).
     */
    static public class PageInfo
    {
        public PageInfo(boolean isFixedLayout, final int pageNumber)
        {
            mIsFixedLayout = isFixedLayout;
            mPageNumber = pageNumber;
        }
        final public boolean mIsFixedLayout;
        final public int mPageNumber;
    }

    public static final String TAG = "ARK.[ReaderNavigation]";

    /**
     * willNavigate is fired from prepareForNavigation before the native request is made. The next
     * three callbacks come from the matching methods below once the reader reports the result, and
     * totalPageCountReady comes from setPageCount.
     */
    public interface OnPageChangeListener
    {
        void willNavigate();

        void pageRenderer(final PageInfo pageInfo);

        void pageNavigated(final PageInfo pageInfo);

        void pageNavigatedOrRefreshed(final PageInfo pageInfo);

        void totalPageCountReady(int pageCount);
    }

    /**
     * Each tree stays null until navigationRootItem first asks for its type. It is then built once
     * and kept, even if it came out empty.
     */
    private NavigationItemTree mTOCTree = null;
    private NavigationItemTree mPageListTree = null;
    private NavigationItemTree mLandMarksTree = null;
    private NavigationItemTree mTableTree = null;
    private NavigationItemTree mIllustrationsTree = null;
    private NavigationItemTree mFiguresRoot = null;

    /**
     * These two flags are only stored and returned here. Callers decide what they mean and when
     * they are set.
     */
    protected boolean mShouldRepaint = false;

    protected boolean mShouldStartCaching = false;

    protected ArrayList<OnPageChangeListener> mPageChangeListeners = new ArrayList<>();

    /**
     * Set by prepareForNavigation and cleared when a render or navigation result arrives. While it
     * is true, firstPage and the non-blocking navigate refuse to start another move.
     */
    protected boolean mIsNavigationPending = false;

    /**
     * Weak reference, so this object does not keep the reader alive. Of the methods here, only
     * reportToDbAndArkvennServer checks get() for null.
     */
    protected WeakReference<ReaderBase> mReader;

    /**
     * Replaced in the constructor with either RTL or LTR, so PPD_DEFAULT does not survive
     * construction.
     */
    private Types.PAGE_DIRECTION mPageDirection = Types.PAGE_DIRECTION.PPD_DEFAULT;

    /**
     * Stays at -1 until the reader calls setPagePosition. Truncated to -1, it counts as "at
     * beginning" in isAtBeginning.
     */
    private double mCurrentPagePosition = -1;
    private int mPageCount;
    /**
     * Both locations are held locked. The setters release the previous lock before storing the new
     * one, and close releases both.
     */
    private Location mCurrentPageStartLocation = new Location(0);
    private Location mCurrentPageEndLocation = new Location(0);

    public ReaderNavigation(ReaderBase reader)
    {
        mReader = new WeakReference<>(reader);

        // Any value other than RTL's numeric value, including an unknown one, is treated as
        // left-to-right.
        int pageDirection = RMSDK_API.reader_getPageProgressionDirection(mReader.get().mNativeReaderHandle);

        if (pageDirection == Types.PAGE_DIRECTION.PPD_RTL.getNumVal())
        {
            mPageDirection = Types.PAGE_DIRECTION.PPD_RTL;
        }
        else
        {
            mPageDirection = Types.PAGE_DIRECTION.PPD_LTR;
        }
    }

    /**
     * The flag is set before the listeners are notified, so a listener that checks
     * isNavigationPending already sees true.
     */
    public void prepareForNavigation()
    {
        mIsNavigationPending = true;
        for(OnPageChangeListener listener : mPageChangeListeners)
            listener.willNavigate();
    }

    /**
     * Releases the locks on both held locations and then nulls the reader reference and the
     * listener list, so the other methods cannot be used after this.
     */
    public void close()
    {
        mCurrentPageEndLocation.forceRelease();
        mCurrentPageStartLocation.forceRelease();
        mCurrentPageEndLocation = null;
        mCurrentPageStartLocation = null;
        mReader = null;
        mPageChangeListeners.clear();
        mPageChangeListeners = null;
    }

    public boolean isRTL()
    {
        return (mPageDirection == Types.PAGE_DIRECTION.PPD_RTL);
    }

    public boolean getIsNavigation()
    {
        return mIsNavigationPending;
    }

    public boolean shouldRepaint()
    {
        return mShouldRepaint;
    }

    public void setShouldRepaint(boolean shouldRepaint)
    {
        mShouldRepaint = shouldRepaint;
    }

    public boolean shouldStartCaching()
    {
        return mShouldStartCaching;
    }

    public void setShouldCache(boolean shouldStartCaching)
    {
        mShouldStartCaching = shouldStartCaching;
    }

    public boolean nextPage()
    {
        return nextPage(0);
    }

    public boolean nextPage(int pageCountToSkip)
    {
        return navigate(Types.Navigation_Direction.NEXT, pageCountToSkip);
    }

    public boolean isNavigationPending()
    {
        return mIsNavigationPending;
    }

    public void setNavigationPending()
    {
        mIsNavigationPending = true;
    }

    public void unsetNavigationPending()
    {
        mIsNavigationPending = false;
    }

    /**
     * operationWhileFlipping is passed through as navigationBlocking, which forces the move past
     * the pending and boundary checks.
     */
    public boolean nextPage(int pageCountToSkip, boolean operationWhileFlipping)
    {
        return navigate(Types.Navigation_Direction.NEXT, pageCountToSkip, operationWhileFlipping);
    }

    public boolean prevPage()
    {
        return prevPage(0);
    }

    public boolean prevPage(int pageCountToSkip)
    {
        return navigate(Types.Navigation_Direction.PREV, pageCountToSkip);
    }

    public boolean prevPage(int pageCountToSkip, boolean navigationBlocking)
    {
        return navigate(Types.Navigation_Direction.PREV, pageCountToSkip, navigationBlocking);
    }

    private boolean navigate(Types.Navigation_Direction direction, int pageCountToSkip)
    {
        return navigate(direction, pageCountToSkip, false);
    }

    /**
     * Proceeds only if no navigation is pending, or if navigationBlocking forces it. For a
     * right-to-left book the direction is inverted: NEXT with isRTL true makes (true != true)
     * false, so native prevPage is called. The boundary check (isAtEnd or isAtBeginning) is also
     * skipped when navigationBlocking is true. Returns false when the move is refused; otherwise
     * it returns the native result converted to a boolean.
     */
    protected boolean navigate(Types.Navigation_Direction direction,
                               int pageCountToSkip, boolean navigationBlocking)
    {
        if (!mIsNavigationPending || navigationBlocking)
        {
            if ((direction == Types.Navigation_Direction.NEXT) != isRTL())
            {
                if (!isAtEnd() || navigationBlocking)
                {
                    prepareForNavigation();
                    return Utils.toBool(RMSDK_API.reader_nextPage(mReader.get().mNativeReaderHandle, pageCountToSkip));
                }
            }
            else if (!isAtBeginning() || navigationBlocking)
            {
                prepareForNavigation();
                return Utils.toBool(RMSDK_API.reader_prevPage(mReader.get().mNativeReaderHandle, pageCountToSkip));
            }
        }

        return false;
    }

    public void firstPage()
    {
        if (!mIsNavigationPending)
        {
            prepareForNavigation();
            // The native result is converted but discarded, and the method returns nothing.
            Utils.toBool(RMSDK_API.reader_firstPage(mReader.get().mNativeReaderHandle));
        }
    }

    public boolean isAtBeginning()
    {
        // Readium-based readers ask the native side. The others truncate the cached position, so
        // 0.7 becomes 0 and counts as the beginning.
        if (mReader.get().isReadiumBased())
        {
            return Utils.toBool(RMSDK_API.reader_isAtBeginning(mReader.get().mNativeReaderHandle));
        }

        return ((int) currentPagePosition()) <= 0;
    }

    public boolean isAtEnd()
    {
        if (mReader.get().isReadiumBased())
        {
            return Utils.toBool(RMSDK_API.reader_isAtEnd(mReader.get().mNativeReaderHandle));
        }
        else // Only ask the SDK when close to the last page
        {
            // Non-Readium readers only query the native side near the end. With pageCount 100,
            // lastPage is 99: at current 95 the gap is 4 < 5, so the SDK is asked; at current 90
            // the gap is 9, so false is returned with no native call.
            int lastPage = (pageCount() - 1);
            int currentPage = (int) currentPagePosition();

            return ((lastPage - currentPage) < 5) ?
                    Utils.toBool(RMSDK_API.reader_isAtEnd(mReader.get().mNativeReaderHandle))
                    : false;
        }
    }

    public void navigateToBookmark(String bookmark)
    {
        // The page cache is emptied before the bookmark jump, so pages cached for the old position
        // are not shown.
        mReader.get().getCache().clearCache();
        prepareForNavigation();
        RMSDK_API.reader_navigateToBookmark(mReader.get().mNativeReaderHandle, bookmark);
    }

    public void navigateToLocation(Location location)
    {
        // A Location overload without a reason passes 0 as the reason.
        navigateToLocation(location, 0);
    }

    public void navigateToLocation(long location, int reason)
    {
        prepareForNavigation();
        RMSDK_API.reader_navigateToLocation(mReader.get().mNativeReaderHandle, location, reason);
    }

    public void navigateToLocation(Location location, int reason)
    {
        navigateToLocation(location.getHandle(), reason);
    }

    public void navigateToPagePosition(double pagePosition)
    {
        // The reader's current state value is passed in the reason slot that the two-argument
        // overload takes explicitly.
        prepareForNavigation();
        RMSDK_API.reader_navigateToPagePosition(mReader.get().mNativeReaderHandle,
                pagePosition, mReader.get().mState.getNumVal());
    }

    public void navigateToPagePosition(double pagePosition, int reason)
    {
        prepareForNavigation();
        RMSDK_API.reader_navigateToPagePosition(mReader.get().mNativeReaderHandle,
                pagePosition, reason);
    }

    public void navigateToNthScreenFromCurrent(int n, int dontAnimate)
    {
        prepareForNavigation();
        RMSDK_API.reader_navigateToNthScreenFromCurrent(mReader.get().mNativeReaderHandle, n);
    }

    public void navigateToHighlight(Types.HIGHLIGHT_TYPE type, int highlightNumber)
    {
        prepareForNavigation();
        RMSDK_API.reader_navigateToHighlight(mReader.get().mNativeReaderHandle,
                type.getNumVal(), highlightNumber);
    }

    public double currentPagePosition()
    {
        return mCurrentPagePosition;
    }

    /**
     * Wraps the native handle in a Location and locks it. The previous start location is released
     * first, so only one lock is held at a time.
     */
    public void setPageStart(long location)
    {
        if (mCurrentPageStartLocation != null)
            mCurrentPageStartLocation.forceRelease();

        mCurrentPageStartLocation = Location.CreateFromNativeHandle(location).forceLock();
    }

    public Location pageStart()
    {
        return mCurrentPageStartLocation;
    }

    /**
     * Same replace-and-lock sequence as setPageStart, applied to the end location.
     */
    public void setPageEnd(long location)
    {
        if (mCurrentPageEndLocation != null)
            mCurrentPageEndLocation.forceRelease();

        mCurrentPageEndLocation = Location.CreateFromNativeHandle(location).forceLock();
    }

    public Location pageEnd()
    {
        return mCurrentPageEndLocation;
    }

    public int pageCount()
    {
        return mPageCount;
    }

    // NavigationItem

    public boolean isNavigationItemTypePresent(NavigationItem.Type type)
    {
        // The root handle is fetched only to test that it is non-zero, then released.
        // releaseTocItem ignores 0, so a missing type needs no special case.
        long rootHandle = getRootNavigationItem(type);
        boolean isNavigationItemTypePresent = rootHandle != 0;
        releaseTocItem(rootHandle);

        return isNavigationItemTypePresent;
    }

    public long getRootNavigationItem(NavigationItem.Type type)
    {
        return RMSDK_API.reader_getNavigationItemRootByType(mReader.get().mNativeReaderHandle,
                type.getNumVal());
    }

    public int getSubNavigationItemCountOfItem(long root)
    {
        return RMSDK_API.tocItem_getSubItemCount(root);
    }

    public long getSubNavigationItemAtIndex(int index, long parent)
    {
        return RMSDK_API.tocItem_getSubItem(parent, index);
    }

    public String getTitleOfTocItem(long root)
    {
        // The native call writes the title into this output parameter instead of returning it.
        RMSDKWrapperCallbackParam outputParameter = new RMSDKWrapperCallbackParam();
        RMSDK_API.tocItem_getTitle(root, outputParameter);

        return outputParameter.getStringVal();
    }

    public long getLocationHandleOfTocItem(long root)
    {
        return RMSDK_API.tocItem_getLocation(root);
    }

    public void releaseTocItem(final long item)
    {
        if (item != 0)
            RMSDK_API.tocItem_release(item);
    }

    /**
     * Returns the bookmark string for the item's location, or null when that location is invalid.
     * The temporary Location wrapper is released in both cases before the method returns.
     */
    public String getLocationOfItem(long itemHandle)
    {
        String bookmark;

        Location location = Location.CreateFromNativeHandle(getLocationHandleOfTocItem(itemHandle));

        if (!location.isValid())
            bookmark = null;
        else
            bookmark = location.getBookmark();

        location.release();

        return bookmark;
    }

    /**
     * If the native side has no root of this type, the method returns and the tree stays empty.
     * Otherwise the root item is added with addNode, and its children are attached beneath
     * tree.getRoot(). Carriage returns and line feeds are removed from every title.
     */
    public void constructNavigationItemTreeFromRoot(NavigationItem.Type type,
                                                    NavigationItemTree tree)
    {
        long rootHandle = getRootNavigationItem(type);

        if (rootHandle == 0)
            return;

        NavigationItem item = new NavigationItem();
        String itemText = getTitleOfTocItem(rootHandle).
                replace("\n", "").
                replace("\r", "");

        item.setTitle(itemText);

        item.mLocation = getLocationOfItem(rootHandle);
        Tree.Node<NavigationItem> rootItemNode = tree.addNode(item);

        constructItemTreeBeneathItem(rootHandle, type, tree.getRoot(), rootItemNode);
    }

    /**
     * Depth-first recursion. Each child handle is passed down and released at the end of its own
     * call, after its subtree is built. rootHandle itself is released last, even when it has no
     * children. A zero handle returns early, and nothing needs releasing for it.
     */
    public void constructItemTreeBeneathItem(long rootHandle, NavigationItem.Type type,
                                             Tree.Node<NavigationItem> parent,
                                             Tree.Node<NavigationItem> rootNode)
    {
        if (rootHandle == 0)
            return;

        int childrenCount = getSubNavigationItemCountOfItem(rootHandle);

        if (childrenCount != 0)
        {
            for (int i = 0; i < childrenCount; ++i)
            {
                long child = getSubNavigationItemAtIndex(i, rootHandle);

                String itemText = getTitleOfTocItem(child).replace("\n", "").replace("\r", "");
                NavigationItem item = new NavigationItem();
                item.setTitle(itemText);
                item.setLocation(getLocationOfItem(child));
                Tree.Node<NavigationItem> node = parent.addChild(item);
                constructItemTreeBeneathItem(child, type, node, node);
            }
        }

        releaseTocItem(rootHandle);
    }

    /**
     * Maps the type to its cached field and builds the tree only the first time it is created.
     * Later calls return the same instance without asking the native side again. A type that
     * matches no case leaves tree null, and null is returned.
     */
    public NavigationItemTree navigationRootItem(NavigationItem.Type type)
    {
        NavigationItemTree tree = null;
        boolean needsInitialization = false;

        switch (type)
        {
            case LOT:
            {
                if (mTableTree == null)
                {
                    mTableTree = new NavigationItemTree();
                    needsInitialization = true;
                }
                tree = mTableTree;
            }
            break;
            case LOI:
            {
                if (mIllustrationsTree == null)
                {
                    mIllustrationsTree = new NavigationItemTree();
                    needsInitialization = true;
                }
                tree = mIllustrationsTree;
            }
            break;
            case LOF:
            {
                if (mFiguresRoot == null)
                {
                    mFiguresRoot = new NavigationItemTree();
                    needsInitialization = true;
                }
                tree = mFiguresRoot;
            }
            break;
            case LANDMARKS:
            {
                if (mLandMarksTree == null)
                {
                    mLandMarksTree = new NavigationItemTree();
                    needsInitialization = true;
                }
                tree = mLandMarksTree;
            }
            break;
            case PAGE_LIST:
            {
                if (mPageListTree == null)
                {
                    mPageListTree = new NavigationItemTree();
                    needsInitialization = true;
                }
                tree = mPageListTree;
            }
            break;
            case TOC:
            {
                if (mTOCTree == null)
                {
                    mTOCTree = new NavigationItemTree();
                    needsInitialization = true;
                }
                tree = mTOCTree;
            }
            break;
        }

        if (needsInitialization)
            constructNavigationItemTreeFromRoot(type, tree);

        return tree;
    }

    // Misc

    public void pageRendered(PageInfo pageInfo)
    {
        // The pending flag is cleared before the listeners run, so a listener may start the next
        // navigation straight away.
        mIsNavigationPending = false;
        for(OnPageChangeListener listener : mPageChangeListeners)
            listener.pageRenderer(pageInfo);
    }

    /**
     * Progress is forwarded only while the reader is still alive and its context is a
     * ReaderMainActivity. It sends the content file path, the given location, and the cached
     * position and page count, so those should have been set by the reader first.
     */
    public void reportToDbAndArkvennServer(Location currentLocation,
                                           String idrefOfCurrentPage)
    {
        ReaderBase reader = mReader.get();

        if (reader != null)
        {
            if (reader.mContext instanceof ReaderMainActivity)
            {
                ContentRecord readRecord = reader.mRecord;

                ((ReaderMainActivity) reader.mContext).updateReadProgressToLocalDbAndArkvennServer(
                        readRecord.contentFilePath(),
                        currentLocation,
                        currentPagePosition(),
                        pageCount(),
                        idrefOfCurrentPage);
            }
            else
            {
                Log.w(TAG, "Cannot update reading progress. ReaderBase gave us this context object: "
                        + reader.mContext);
            }
        }
        else
        {
            Log.e(TAG, "ReaderBase's WeakReference gave us a null object ...");
        }
    }

    public void pageNavigated(PageInfo pageInfo)
    {
        // Like pageRendered, this clears the pending flag and then forwards to each listener.
        // pageNavigatedOrRefreshed below does the same.
        mIsNavigationPending = false;
        for(OnPageChangeListener listener : mPageChangeListeners)
            listener.pageNavigated(pageInfo);
    }

    public void pageNavigatedOrRefreshed(PageInfo pageInfo)
    {
        mIsNavigationPending = false;
        for(OnPageChangeListener listener : mPageChangeListeners)
            listener.pageNavigatedOrRefreshed(pageInfo);
    }

    public void registerForPageChange(OnPageChangeListener listener)
    {
        mPageChangeListeners.add(listener);
    }

    public void setPagePosition(double position)
    {
        mCurrentPagePosition = position;
    }

    /**
     * Stores the count and then notifies each listener with it, so getters called from the
     * callback already return the new value.
     */
    public void setPageCount(int pagecount)
    {
        mPageCount = pagecount;
        for(OnPageChangeListener listener : mPageChangeListeners)
            listener.totalPageCountReady(pagecount);
    }

    public void clearPendingNavigation()
    {
        mIsNavigationPending = false;
    }

    public void cachedNextPageAsync()
    {
    }
}
