/*
 * Coordinates observable text search over a reader. find checks the reader and its current page,
 * clears old results and starts a subclass search from the page start. Results flow from the
 * subclass into a staging list and move in batches to a published list that the nested adapter
 * reads, and each move notifies observers with a NotificationType. Search intervals come from
 * checkpoints every 25 pages, ordered from after the start page round to the pages before it,
 * clipped to a start/end range and kept as Location objects that this class releases.
 */
package com.adobe.reader.reader;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.adobe.reader.ReaderApp;

import java.util.ArrayList;
import java.util.Observable;

public abstract class SearchReader<T> extends Observable {
    public static final String TAG = "ARK.[SearchReader]";

    public static int CONTENT_ITERATION_FRONT = 20;
    public static int CONTENT_ITERATION_BACK = 20;

    protected boolean DEBUG = false;

    /**
     * Published results, read by the adapter and by selection; items here are released when
     * cleared.
     */
    private final ArrayList<FindResultInterface> mSearchResultInfoArr = new ArrayList<>();
    /**
     * Staged results not yet visible to the adapter; its lock is taken before the published list's
     * lock.
     */
    private final ArrayList<FindResultInterface> mSearchResultInfoTempArr = new ArrayList<>();

    protected boolean mIsFirstSearch = false;
    /**
     * Staged results are published only when the staged count is a multiple of this value.
     */
    protected int SEARCH_TRANSFER_SIZE = 5;

    protected ReaderBase mReader = null;

    protected String mStringToFind;
    /**
     * Holds location handles for the interval being searched; find sets start and end both to the
     * current page start.
     */
    protected LocationRange mForwardFindRange;

    protected LocationRange mFindResultRange;
    /**
     * Interval boundary points, released by clearFindIntervals; reset() sets it to null, so it
     * must be rebuilt before hasMoreFindIntervals is called.
     */
    protected ArrayList<Location> mFindIntervals;
    protected int mCurrentIntervalIndex;
    protected boolean mShouldLoadNewInterval;

    public static final Object synchronizationObject = new Object();

    protected SearchResultListAdapter mSearchResultListAdapter;

    public SearchReader(ReaderBase reader)
    {
        mReader = reader;
        mForwardFindRange = new LocationRange(0L, 0L);

        mFindResultRange = new LocationRange(0L, 0L);
        mSearchResultListAdapter = new SearchResultListAdapter();
    }

    public void setReader(ReaderBase reader)
    {
        if (mReader == null || mReader != reader)
            mReader = reader;
    }
    
    public ReaderBase getReader()
    {
        return mReader;
    }
    
    public SearchResultListAdapter getSearchListAdapter()
    {
        return mSearchResultListAdapter;
    }
    
    public void loadSearchItemOnClick(int itemIndex)
    {
        FindResultInterface selectedResult = getResultAtIndex(itemIndex);
        // An index outside the published list yields null here and only a log line.
        if (selectedResult != null)
            handleSearchItemSelection(selectedResult);
        else
            Log.e(TAG, "[SearchReader] Item at position " + itemIndex + " was null!");
    }

    private FindResultInterface getResultAtIndex(int itemIndex) {
        FindResultInterface selectedResult = null;
        try {
            selectedResult = mSearchResultInfoArr.get(itemIndex);
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "[SearchReader] IndexOutOfBoundsException (Tried to get " + itemIndex + " of " + mSearchResultInfoArr.size() + ")");
        }
        return selectedResult;
    }

    protected abstract void handleSearchItemSelection(FindResultInterface item);

    protected abstract void startSearch();

    protected abstract void stopBackgroundProcessing();

    public void find(String stringToFind) {
        if (mReader == null || !mReader.isLoaded()) {
            Log.e(TAG, "SearchReader.find() : Reader not ready yet!!");
            return;
        }

        mStringToFind = stringToFind;
        // Generate search results from start of the current page
        Location currentPageStartLocation = mReader.getNavigationController().pageStart();
        // Without a valid page start there is nothing to anchor the search, so observers get
        // SEARCH_NOT_STARTED and the old results stay.
        if (!currentPageStartLocation.isValid()) {
            setChanged();
            notifyObservers(NotificationType.SEARCH_NOT_STARTED);
            return;
        }

        resetSearchBuffers();
        stopBackgroundProcessing();
        // Start and end are the same location, so getCheckpointsBetweenLocations keeps every
        // checkpoint and the search runs from this page round the whole book.
        resetFindProcessor(currentPageStartLocation, currentPageStartLocation);
        startSearch();
    }

    public enum NotificationType {
        SEARCH_RESULT_ADDED,
        SEARCH_COMPLETED,
        SEARCH_NOT_STARTED,
        SEARCH_STOPPED
    }

    public void reset(NotificationType nt) {
        reset();
    }

    public void reset() {
        stopBackgroundProcessing();
        resetSearchBuffers();
        // Leaves the forward range at zero handles and frees all interval points, returning to the
        // state before any find.
        resetFindProcessor(0L, 0L);
        resetFindProcessorWithIntervals(null);
    }

    public class SearchResultListAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            Log.d(TAG, "[SearchReader] SearchListAdapter has " + mSearchResultInfoArr.size() + " objects.");
            return mSearchResultInfoArr.size();
        }

        @Override
        public FindResultInterface getItem(int position)
        {
            return getResultAtIndex(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            CustomSearchListItemView selectedView = null;
            if (convertView == null) {
                // New views are made with the application context; recycled ones are assumed to be
                // CustomSearchListItemView, and a null item from getItem is passed through.
                selectedView = new CustomSearchListItemView(ReaderApp.getAppContext());
            } else {
                selectedView = (CustomSearchListItemView) convertView;
            }
            selectedView.setResultItem(getItem(position));
            return selectedView;
        }
    }

    protected void clearFindIntervals() {
        if (mFindIntervals != null) {
            for (Location loc : mFindIntervals) {
                loc.release();
            }
            mFindIntervals.clear();
        }
    }

    protected void resetFindProcessorWithIntervals(ArrayList<Location> findIntervals) {
        clearFindIntervals();
        if (findIntervals != null) {
            // The list is copied so the caller may clear its own list; the Location objects now
            // belong to mFindIntervals and are released by clearFindIntervals.
            mFindIntervals = new ArrayList<>(findIntervals);
        } else {
            mFindIntervals = null;
        }
        mCurrentIntervalIndex = 0;
        // Index 0 with the load flag set makes the next loop iteration start on the first pair of
        // points.
        mShouldLoadNewInterval = true;
    }

    public void resetFindProcessor(Location startLocation, Location endLocation) {
        resetFindProcessor(startLocation.getHandle(), endLocation.getHandle());
    }

    public void resetFindProcessor(long startLocationHandle, long endLocationHandle) {
        mForwardFindRange.setStartLocation(startLocationHandle);
        mForwardFindRange.setEndLocation(endLocationHandle);
        mFindResultRange.setStartLocation(0L);
        mFindResultRange.setEndLocation(0L);
    }

    public boolean hasMoreFindIntervals() {
        // N points give N-1 intervals, so with 4 points indices 0 to 2 remain to be searched.
        return mCurrentIntervalIndex < mFindIntervals.size() - 1;
    }

    protected void clearTempResultsArray(boolean alsoReleaseResults) {
        synchronized (mSearchResultInfoTempArr) {
            if (alsoReleaseResults) {
                for (FindResultInterface result : mSearchResultInfoTempArr)
                    result.release();
            }
            mSearchResultInfoTempArr.clear();
        }
    }

    protected void clearResultsArray() {
        synchronized (mSearchResultInfoArr) {
            for (FindResultInterface result : mSearchResultInfoArr)
                result.release();
            mSearchResultInfoArr.clear();
        }
    }

    private void resetSearchBuffers() {
        clearTempResultsArray(false);
        clearResultsArray();
        Log.d(TAG, "[SearchReader] Reset search buffer");
    }

    private void transferItems() {
        synchronized (mSearchResultInfoArr) {
            // Staged items are moved, not copied, so the staged list is then cleared without
            // releasing them; they are released later from the published list.
            mSearchResultInfoArr.addAll(mSearchResultInfoTempArr);
        }
        clearTempResultsArray(false);
    }

    protected void addFinalItemsAndNotify() {
        // Observers are notified while this lock is held. SEARCH_COMPLETED is sent even when
        // nothing is left staged.
        synchronized (mSearchResultInfoTempArr) {
            if (mSearchResultInfoTempArr.size() > 0) {
                transferItems();
            }
            setChanged();
            notifyObservers(NotificationType.SEARCH_COMPLETED);
        }
    }

    protected void addIntermediateItemAndNotify(FindResultInterface result) {
        synchronized (mSearchResultInfoTempArr) {
            mSearchResultInfoTempArr.add(result);
            // With a transfer size of 5, the fifth staged item publishes all five and notifies
            // SEARCH_RESULT_ADDED.
            if (mSearchResultInfoTempArr.size() % SEARCH_TRANSFER_SIZE == 0) {
                transferItems();
                setChanged();
                notifyObservers(NotificationType.SEARCH_RESULT_ADDED);
            }
        }
    }

    protected void addIntermediateItemsAndNotify(ArrayList<FindResultInterface> result) {
        synchronized (mSearchResultInfoTempArr) {
            mSearchResultInfoTempArr.addAll(result);
            // Only the total staged size is tested: batches of 3 then 4 leave 7 staged and
            // unpublished, while 3 then 2 reach 5 and publish; leftovers wait for
            // addFinalItemsAndNotify.
            if (mSearchResultInfoTempArr.size() % SEARCH_TRANSFER_SIZE == 0) {
                transferItems();
                setChanged();
                notifyObservers(NotificationType.SEARCH_RESULT_ADDED);
            }
        }
    }

    public ArrayList<Location> getCheckpointsAfterLocation (Location start) {
        int pageNumber = 0;
        ArrayList<Location> preCheckpoints = new ArrayList<>();
        ArrayList<Location> postCheckpoints = new ArrayList<>();
        int pageCount = mReader.getReaderNavigation().pageCount();
        int startPage = (int) start.getPagePosition();
        // Worked example: 100 pages and start page 30 give checkpoints at pages 50, 75, 100, 0,
        // 25, those after the start first and then those at or before it. The list always holds
        // pageCount/25 + 1 entries, so a book under 25 pages still gets page 0.
        int numCheckpoints = pageCount / 25;    // After each 25 pages

        int i;

        // Add checkpoints
        for (i = 0; i < numCheckpoints && pageNumber <= startPage; ++i, pageNumber += 25) {
            // Pages up to and including the start page go to the pre list, so start page 50 gives
            // 75, 100, 0, 25, 50.
            preCheckpoints.add(Location.CreateFromPagePosition(pageNumber));
        }
        for (; i <= numCheckpoints; ++i, pageNumber += 25) {
            postCheckpoints.add(Location.CreateFromPagePosition(pageNumber));
        }

        postCheckpoints.addAll(preCheckpoints);
        return postCheckpoints;
    }

    public ArrayList<Location> getCheckpointsBetweenLocations (Location start, Location end) {
        ArrayList<Location> checkpoints = new ArrayList<>(getCheckpointsAfterLocation (start));
        // A checkpoint at the start or end would give an empty interval, which wraps round the whole book again.
        checkpoints.removeIf(checkpoint -> {
            boolean drop = checkpoint.compare(start) == Location.COMPARISION_RESULT.SAME || checkpoint.compare(end) == Location.COMPARISION_RESULT.SAME;
            if (drop) {
                checkpoint.release();
            }
            return drop;
        });
        // An equal start and end keeps every other checkpoint. Otherwise the list is cut at the first
        // checkpoint for which end compares as DESCEND.
        if (start.compare(end) != Location.COMPARISION_RESULT.SAME) {
            int i, size = checkpoints.size();
            for (i = 0; i < size; ++i) {
                if (end.compare(checkpoints.get(i).getHandle()) == Location.COMPARISION_RESULT.DESCEND) {
                    break;
                }
            }
            if (i < size) {
                // Drop every checkpoint from index i onwards
                for (int j = i; j < size; ++j) {
                    // Removing at i repeatedly shifts later items down, so size - i calls drop the
                    // whole tail and release each dropped location.
                    checkpoints.remove(i).release();
                }
            }
        }
        return checkpoints;
    }

    protected void resetFindProcessorWithCurrentIntervals() {
        ArrayList<Location> findIntervals = getCheckpointsBetweenLocations (mForwardFindRange.getStartLocation(), mForwardFindRange.getEndLocation());
        ArrayList<Location> intervals = new ArrayList<>();
        // The list is start, then the clipped checkpoints, then end, so with checkpoints c1 and c2
        // the loop searches start to c1, c1 to c2 and c2 to end.
        intervals.add(mForwardFindRange.getStartLocation().createCopy());
        intervals.addAll(findIntervals);
        intervals.add(mForwardFindRange.getEndLocation().createCopy());
        resetFindProcessorWithIntervals(intervals);
        // Only the list containers are cleared here; the points live on in mFindIntervals.
        findIntervals.clear();
        intervals.clear();
    }
}
