/*
 * Runs an EPUB3 text search synchronously inside startSearch by splitting the forward find range
 * into checkpoint intervals and asking the reader for every match in each interval in turn. Each
 * batch of matches is read out of a native search list by handle, wrapped as SearchResultItemInfo
 * and handed to the base class for staged publication, and then the list is released. A stop
 * request, from stopBackgroundProcessing or from selecting a result, is checked after each
 * findAllText call and ends the loop early.
 */
package com.adobe.reader.reader;

import android.util.Log;

import com.adobe.reader.rmsdk.RMSDKWrapperCallbackParam;
import com.adobe.reader.rmsdk.Types;
import com.adobe.rmsdk.android.RDMReaderClosedException;

import java.util.ArrayList;

public class ReadiumSearchReader extends SearchReader<SearchResultItemInfo> {

    public static final String TAG = "ARK.[RSearchReader]";
    /**
     * Cleared by stopBackgroundProcessing and by item selection; checked before each interval and
     * again after each findAllText call.
     */
    boolean mEpub3SearchCanContinue;
    /**
     * True while startSearch runs; set false only after the loop has gone through all intervals.
     */
    boolean mEpub3SearchInProgress;

    public ReadiumSearchReader(ReadiumReader reader)
    {
        super(reader);
    }

    @Override
    protected void stopBackgroundProcessing() {
        mEpub3SearchCanContinue = false;
    }

    @Override
    protected void startSearch()
    {
        resetFindProcessorWithCurrentIntervals();
        mEpub3SearchCanContinue = true;
        mEpub3SearchInProgress = true;
        while (mEpub3SearchCanContinue && hasMoreFindIntervals()) {
            if (mShouldLoadNewInterval) {
                // Intervals are consecutive pairs: with points [start, c1, end], index 0 searches
                // start to c1 and index 1 searches c1 to end.
                resetFindProcessor(mFindIntervals.get(mCurrentIntervalIndex), mFindIntervals.get(mCurrentIntervalIndex + 1));
                mShouldLoadNewInterval = false;
            }
            long searchListHandle = 0;
            int matchesFound = 0;
            RMSDKWrapperCallbackParam outCallBackParam = new RMSDKWrapperCallbackParam();
            try {
                matchesFound = mReader.findAllText(mStringToFind,
                        mForwardFindRange.getStartLocation(),
                        mForwardFindRange.getEndLocation(),
                        Types.SEARCH_FLAGS.SF_WRAP.getNumVal(), outCallBackParam);
                // The native search list handle comes back through the out parameter; zero means
                // there is no list to read or release.
                searchListHandle = outCallBackParam.longVal;
            } catch (RDMReaderClosedException e) {
                // Reader is already closed, nothing left to do
                return;
            }

            // A stop may arrive while findAllText runs, so the flag is checked again before any
            // result is used.
            if (mEpub3SearchCanContinue) {
                // Extract search results
                if (matchesFound > 0 && searchListHandle != 0) {
                    int matchesReturned = mReader.getSearchListLength(searchListHandle);
                    ArrayList<FindResultInterface> searchResults = new ArrayList<>();
                    for (int i = 0; i < matchesReturned; ++i) {
                        long searchResultHandle = mReader.getSearchResultByIndex(searchListHandle, i);
                        SearchResultItemInfo searchResult = new SearchResultItemInfo(searchResultHandle,
                                mReader.getSearchResultContext(searchResultHandle),
                                mReader.getSearchResultMatchIndex(searchResultHandle),
                                mReader.getSearchResultMatchLength(searchResultHandle),
                                mReader.getSearchResultPageNumber(searchResultHandle));
                        // Matches reporting page 0 are left out of the batch.
                        if (searchResult.getPageNumber() != 0) {
                            searchResults.add(searchResult);
                        }
                    }
                    addItems(searchResults);
                    // Released only after every result has been read out of it.
                    mReader.releaseSearchList(searchListHandle);
                }
            } else {
                // Search has stopped, so clean up and discard result
                if (mReader != null && searchListHandle != 0)
                    mReader.releaseSearchList(searchListHandle);
                // Do not start searching next set of find intervals
                return;
            }

            ++mCurrentIntervalIndex;
            mShouldLoadNewInterval = true;
        }

        mEpub3SearchInProgress = false;
        addFinalItemsAndNotify();   // Dangling old results
        if (DEBUG){
            Log.d (TAG, "Search : completed");
        }
    }

    @Override
    public void handleSearchItemSelection(FindResultInterface item) {
        mEpub3SearchCanContinue = false;    // Ensure that selection cancels all search
        SearchResultItemInfo searchItem = (SearchResultItemInfo) item;
        // Null or zero-handle items are ignored; otherwise the reader jumps to that match.
        if (searchItem != null && searchItem.mHandle != 0) {
            mReader.selectSearchResult(searchItem.mHandle);
        }
    }

    void addItems(ArrayList<FindResultInterface> searchResults) {
        // A stop that comes after extraction drops only this batch; results already published
        // stay.
        if (!mEpub3SearchCanContinue) {
            searchResults.clear();
        } else {
            addIntermediateItemsAndNotify(searchResults);
        }
    }
}
