package com.adobe.reader.States;

import com.adobe.reader.reader.RMSDKReader;
import com.adobe.reader.reader.ReaderBase;

/**
 * The book is shown: each paint renders the current page into the offscreen bitmap; the SDK's
 * PAINTED_SURFACE result then blits it to the screen.
 */
public class ReadyState extends BaseState
{
	public ReadyState(RMSDKReader reader)
	{
		super(reader);
	}

	@Override
	public ReaderBase.StateID getState()
	{
		return ReaderBase.StateID.READY;
	}

	@Override
	public void paint(int bookSurfaceInfo)
	{
		mReader.notifyPaintBegin();
		mReader.paintToOffScreenBuffer(bookSurfaceInfo);
	}
}
