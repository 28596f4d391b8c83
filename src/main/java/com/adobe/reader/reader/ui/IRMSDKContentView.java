package com.adobe.reader.reader.ui;

/**
 * A view that shows a book's page and reports the user's gestures on it.
 */
public interface IRMSDKContentView
{
	void setUserEventListener(UserEventNotifier.OnUserEventListener listener);

	void setPinchZoomEnabled(boolean enablePinchZoom);

	boolean isZoomed();

	boolean isNormalized();

	boolean isPinchZoomEnabled();
}
