package com.adobe.reader.reader;

/**
 * A search match as the SDK reports it. mHandle is the SDK's result (0 once released); it belongs
 * to the SDK's result list, so release() only forgets it.
 */
public class SearchResultItemInfo implements FindResultInterface
{
	long mHandle;
	private final String mContext;
	private final int mMatchIndex;
	private final int mMatchLength;
	private final int mPageNumber;

	public SearchResultItemInfo(long handle, String context, int matchIndex, int matchLength, int pageNumber)
	{
		mHandle = handle;
		mContext = (context == null) ? "" : context;
		mMatchIndex = matchIndex;
		mMatchLength = matchLength;
		mPageNumber = pageNumber;
	}

	@Override
	public int getPageNumber()
	{
		return mPageNumber;
	}

	@Override
	public String getContent()
	{
		return mContext;
	}

	@Override
	public int getResultIndex()
	{
		return mMatchIndex;
	}

	@Override
	public int getResultLength()
	{
		return mMatchLength;
	}

	@Override
	public void release()
	{
		mHandle = 0;
	}
}
