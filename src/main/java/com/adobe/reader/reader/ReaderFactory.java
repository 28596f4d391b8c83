package com.adobe.reader.reader;

import android.app.Activity;

import com.adobe.reader.ReaderApp;
import com.adobe.reader.contentInfo.ContentRecord;
import com.adobe.reader.reader.ui.RMSDKBookPageView;
import com.adobe.reader.reader.ui.RMSDKPageLayout;
import com.adobe.reader.reader.ui.RMSDKWebView;
import com.adobe.reader.reader.ui.theme.ReadingModeManager;
import com.adobe.reader.rmsdk.RMSDKEventManager;
import com.adobe.reader.rmsdk.RMSDK_API;
import com.adobe.reader.rmsdk.Types;

/**
 * Opens and closes books. The reader kind follows the record: EPUB 3 books go to the Readium
 * reader (a web view), all others to the RMSDK reader (pages painted into a bitmap).
 */
public class ReaderFactory
{
	public static Types.READER_TYPE getReaderType(ContentRecord record)
	{
		return (record.getType() == Types.RECORD_TYPE.EPUB3) ? Types.READER_TYPE.READIUM : Types.READER_TYPE.RMSDK;
	}

	/**
	 * Opens the record's book in the page layout, in the reading mode manager's theme (its bar
	 * switches the mode through the manager), and makes it the app's current
	 * reader (ReaderApp.getReader()). The book is shown at its last read position once the layout
	 * has its size. Null when the SDK cannot open the file. The activity hosting the reader must be
	 * the ReaderMainActivity.
	 */
	public static ReaderBase openReader(Activity activity, ContentRecord record, RMSDKPageLayout pageLayout,
										ReadingModeManager readingModeManager, OnPaintListener paintListener)
	{
		long readerHandle = RMSDK_API.reader_create(record.contentFilePath());
		if (readerHandle == 0)
			return null;

		ReaderBase reader;
		if (getReaderType(record) == Types.READER_TYPE.READIUM)
			reader = new ReadiumReader(readerHandle, activity, new RMSDKWebView(activity));
		else
			reader = new RMSDKReader(readerHandle, activity, new RMSDKBookPageView(activity, true));

		RMSDK_API.reader_setAsyncResultHandler(readerHandle, reader);
		RMSDKEventManager.addListener(readerHandle, reader);
		reader.setRecord(record);
		reader.setReadingTheme(readingModeManager.getTheme());
		reader.setPaintListener(paintListener);
		reader.initialize();

		ReaderApp.setReader(reader);
		pageLayout.setReader(reader, readingModeManager);
		return reader;
	}

	/**
	 * Keeps the reading state in the record, takes the reader out of the page layout and closes
	 * it (and its record).
	 */
	public static void closeReader(ReaderBase reader, RMSDKPageLayout pageLayout)
	{
		if (reader.getReaderState() != null && reader.getRecord() != null)
			reader.getReaderState().save(reader.getRecord());

		pageLayout.close();
		reader.close();

		if (ReaderApp.getReader() == reader)
			ReaderApp.setReader(null);
	}
}
