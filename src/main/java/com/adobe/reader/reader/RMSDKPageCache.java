package com.adobe.reader.reader;

import android.graphics.Bitmap;

/**
 * Page cache of the RMSDK reader: the page on screen is the bitmap last blitted.
 */
class RMSDKPageCache extends PageCache
{
	RMSDKPageCache(RMSDKReader reader)
	{
		super();
	}

	@Override
	public void updateCurrentPageCache(Bitmap currPage)
	{
		setCurrentPage(currPage);
		notifyUpdateComplete();
	}
}
