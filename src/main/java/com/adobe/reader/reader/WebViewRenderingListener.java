package com.adobe.reader.reader;

/**
 * Told when the web view has drawn loaded content.
 */
public interface WebViewRenderingListener
{
	void onContentRendered();
}
