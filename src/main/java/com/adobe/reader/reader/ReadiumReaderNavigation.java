package com.adobe.reader.reader;

/**
 * Navigation of the Readium reader: page info comes with the SDK's current-pages reports. Each
 * page the loaded reader goes to is reported as the reading position.
 */
class ReadiumReaderNavigation extends ReaderNavigation
{
	ReadiumReaderNavigation(ReadiumReader reader)
	{
		super(reader);
	}

	@Override
	public void pageNavigated(PageInfo pageInfo)
	{
		super.pageNavigated(pageInfo);

		ReaderBase reader = mReader.get();
		if (reader != null && reader.isLoaded())
			reportToDbAndArkvennServer(pageStart(), null);
	}
}
