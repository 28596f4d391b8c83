package com.adobe.reader.reader;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.adobe.reader.reader.ui.RMSDKWebView;

/**
 * Page cache of the Readium reader. Given no bitmap, it snapshots the web view: a bitmap of the
 * viewport becomes the web view's extra canvas, which its next draw fills.
 */
class ReadiumPageCache extends PageCache
{
	private final RMSDKWebView mWebView;

	ReadiumPageCache(RMSDKWebView webView, ReadiumReader reader)
	{
		super();
		mWebView = webView;
	}

	@Override
	public void updateCurrentPageCache(Bitmap currPage)
	{
		if (currPage == null)
		{
			int width = (mImageSize.width() > 0) ? mImageSize.width() : mWebView.getWidth();
			int height = (mImageSize.height() > 0) ? mImageSize.height() : mWebView.getHeight();
			if (width <= 0 || height <= 0)
				return;

			currPage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			mWebView.setBitmapCanvas(new Canvas(currPage));
			mWebView.postInvalidate();
		}
		setCurrentPage(currPage);
		notifyUpdateComplete();
	}
}
