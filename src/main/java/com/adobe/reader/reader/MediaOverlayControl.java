package com.adobe.reader.reader;

import java.lang.ref.WeakReference;

/**
 * The media overlays (read-aloud audio) of an EPUB 3 book in the Readium reader. Holds the reader
 * weakly so it does not keep it alive.
 */
public class MediaOverlayControl
{
	private final WeakReference<ReadiumReader> mReader;

	public MediaOverlayControl(ReadiumReader reader)
	{
		mReader = new WeakReference<>(reader);
	}
}
