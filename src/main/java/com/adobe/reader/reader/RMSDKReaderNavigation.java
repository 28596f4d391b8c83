package com.adobe.reader.reader;

import com.adobe.reader.rmsdk.RMSDK_API;

/**
 * Navigation of the RMSDK reader. The page count is the page of the document's end plus one,
 * taken again after each rendering and navigation (font size and margins change it). Each page
 * the loaded reader goes to is reported as the reading position.
 */
class RMSDKReaderNavigation extends ReaderNavigation
{
	RMSDKReaderNavigation(RMSDKReader reader)
	{
		super(reader);
	}

	@Override
	public void pageRendered(PageInfo pageInfo)
	{
		updatePageCount();
		super.pageRendered(pageInfo);
	}

	@Override
	public void pageNavigated(PageInfo pageInfo)
	{
		updatePageCount();
		super.pageNavigated(pageInfo);

		ReaderBase reader = mReader.get();
		if (reader != null && reader.isLoaded())
			reportToDbAndArkvennServer(pageStart(), null);
	}

	private void updatePageCount()
	{
		ReaderBase reader = mReader.get();
		if (reader == null)
			return;

		Location docEnd = Location.CreateFromNativeHandle(RMSDK_API.reader_getDocEnd(reader.getNativeReaderHandle()));
		int pageCount = docEnd.isValid() ? (int) docEnd.getPagePosition() + 1 : 0;
		docEnd.release();

		if (pageCount != pageCount())
			setPageCount(pageCount);
	}
}
