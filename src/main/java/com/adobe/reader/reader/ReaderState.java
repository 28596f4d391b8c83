package com.adobe.reader.reader;

import com.adobe.reader.contentInfo.ContentRecord;

import java.lang.ref.WeakReference;

/**
 * The reading settings of an open book (font size, margins) and its position: save() writes them
 * to the book's record, restore() applies the record's to the reader.
 */
public abstract class ReaderState
{
	/**
	 * A zoom factor of the page view; 1 is no zoom.
	 */
	public static class Zoom
	{
		public float mScale = 1.0f;
	}

	protected WeakReference<ReaderBase> mReader;
	protected int mFontSize;
	protected ContentRecord.MARGIN_SIZE mMarginSize = ContentRecord.MARGIN_SIZE.MEDIUM;

	public ReaderState(ReaderBase reader)
	{
		mReader = new WeakReference<>(reader);
	}

	public abstract void save(ContentRecord record);

	public abstract void restore(ContentRecord record);

	public void setMargin(ContentRecord.MARGIN_SIZE marginSize)
	{
		mMarginSize = marginSize;
	}

	public void setFont(int fontSize)
	{
		mFontSize = fontSize;
	}
}
