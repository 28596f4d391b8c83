package com.adobe.reader.reader;

import android.util.Log;

import com.adobe.reader.rmsdk.RMSDKWrapperCallbackParam;
import com.adobe.reader.rmsdk.RMSDK_API;
import com.adobe.reader.rmsdk.Types;
import com.adobe.rmsdk.android.RDMReaderClosedException;

import java.util.ArrayList;

/**
 * Search of the RMSDK reader. The search runs on the SDK's thread, interval by interval from the
 * current page round the book, and publishes its results in batches (observers are told on that
 * thread). A new search, a reset or choosing a result stops it.
 */
public class RMSDKSearchReader extends SearchReader<SearchResultItemInfo>
{
	public static final String TAG = "ARK.[RMSDKSearchReader]";

	private volatile boolean mSearchCanContinue;

	// Search lists whose results have been published; used on the SDK's thread only.
	private final ArrayList<Long> mPublishedSearchLists = new ArrayList<>();

	public RMSDKSearchReader(RMSDKReader reader)
	{
		super(reader);
	}

	@Override
	protected void stopBackgroundProcessing()
	{
		mSearchCanContinue = false;
	}

	/**
	 * Runs after the search before it (stopped by find()) has left the SDK's thread.
	 */
	@Override
	protected void startSearch()
	{
		RMSDK_API.getExecutor().execute(() -> {
			releasePublishedSearchLists();
			resetFindProcessorWithCurrentIntervals();
			mSearchCanContinue = true;
			searchIntervals();
		});
	}

	private void releasePublishedSearchLists()
	{
		for (long handle : mPublishedSearchLists)
			mReader.releaseSearchList(handle);
		mPublishedSearchLists.clear();
	}

	private void searchIntervals()
	{
		while (mSearchCanContinue && hasMoreFindIntervals())
		{
			if (mShouldLoadNewInterval)
			{
				resetFindProcessor(mFindIntervals.get(mCurrentIntervalIndex), mFindIntervals.get(mCurrentIntervalIndex + 1));
				mShouldLoadNewInterval = false;
			}

			RMSDKWrapperCallbackParam outCallBackParam = new RMSDKWrapperCallbackParam();
			int matchesFound;
			try
			{
				matchesFound = mReader.findAllText(mStringToFind,
						mForwardFindRange.getStartLocation(),
						mForwardFindRange.getEndLocation(),
						Types.SEARCH_FLAGS.SF_WRAP.getNumVal(), outCallBackParam);
			}
			catch (RDMReaderClosedException e)
			{
				return;
			}
			long searchListHandle = outCallBackParam.longVal;

			if (!mSearchCanContinue)
			{
				if (searchListHandle != 0)
					mReader.releaseSearchList(searchListHandle);
				return;
			}

			if (matchesFound > 0 && searchListHandle != 0)
			{
				int matchesReturned = mReader.getSearchListLength(searchListHandle);
				ArrayList<FindResultInterface> searchResults = new ArrayList<>();
				for (int i = 0; i < matchesReturned; ++i)
				{
					long searchResultHandle = mReader.getSearchResultByIndex(searchListHandle, i);
					SearchResultItemInfo searchResult = new SearchResultItemInfo(searchResultHandle,
							mReader.getSearchResultContext(searchResultHandle),
							mReader.getSearchResultMatchIndex(searchResultHandle),
							mReader.getSearchResultMatchLength(searchResultHandle),
							mReader.getSearchResultPageNumber(searchResultHandle));
					if (searchResult.getPageNumber() != 0)
						searchResults.add(searchResult);
				}
				addIntermediateItemsAndNotify(searchResults);
				mPublishedSearchLists.add(searchListHandle);
			}

			++mCurrentIntervalIndex;
			mShouldLoadNewInterval = true;
		}

		if (mSearchCanContinue)
		{
			addFinalItemsAndNotify();
			Log.d(TAG, "Search : completed");
		}
	}

	/**
	 * Stops the search and goes to the result, which the SDK selects.
	 */
	@Override
	protected void handleSearchItemSelection(FindResultInterface item)
	{
		mSearchCanContinue = false;
		SearchResultItemInfo searchItem = (SearchResultItemInfo) item;
		if (searchItem != null && searchItem.mHandle != 0)
		{
			mReader.getReaderNavigation().prepareForNavigation();
			mReader.selectSearchResult(searchItem.mHandle);
		}
	}
}
