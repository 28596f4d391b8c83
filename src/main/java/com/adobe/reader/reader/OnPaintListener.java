package com.adobe.reader.reader;

/**
 * Told when the reader starts and ends painting a page. notRefreshed is true for a new page and
 * false when the same page is painted again.
 */
public interface OnPaintListener
{
	void onPaintBegin(boolean notRefreshed);

	void onPaintEnd();
}
