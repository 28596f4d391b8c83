package com.adobe.reader.reader;

import android.util.Log;

import com.adobe.reader.contentInfo.ContentRecord;

/**
 * Reading state of a book in the RMSDK reader.
 */
class RMSDKReaderState extends ReaderState
{
	public static final String TAG = "ARK.[RMSDKRdrState]";

	public RMSDKReaderState(RMSDKReader reader)
	{
		super(reader);
	}

	/**
	 * Skipped (record unchanged) until the reader shows a page.
	 */
	@Override
	public void save(ContentRecord record)
	{
		ReaderBase reader = mReader.get();
		if (reader == null || !reader.isLoaded())
		{
			Log.e(TAG, "RMSDKReaderState.save() : Reader not ready yet!!");
			return;
		}
		record.setFontSize(mFontSize);
		record.setMarginSize(mMarginSize);
		record.setLastReadBookmark(reader.getNavigationController().pageStart().getBookmark());
	}

	/**
	 * Applies font size and margins, then goes to the last position read (none: the book's start).
	 */
	@Override
	public void restore(ContentRecord record)
	{
		ReaderBase reader = mReader.get();
		if (reader == null)
			return;

		// Laid out in the saved settings first, so the position lands on the page it was on.
		reader.setFontSize(record.getFontSize());
		reader.setMargins(record.getMarginSize());

		String lastReadBookmark = record.lastReadBookmark();
		if (lastReadBookmark != null && !lastReadBookmark.isEmpty())
			reader.getReaderNavigation().navigateToBookmark(lastReadBookmark);
	}
}
