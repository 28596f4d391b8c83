package com.adobe.reader.States;

import com.adobe.reader.reader.RMSDKReader;
import com.adobe.reader.reader.ReaderBase;
import com.adobe.reader.rmsdk.Types;

/**
 * Caching is over and the reader is back on its page: the paint is tagged AFTERCACHING, whose
 * result makes the reader READY again and reports the page as navigated.
 */
public class AfterCachingState extends BaseState
{
	public AfterCachingState(RMSDKReader reader)
	{
		super(reader);
	}

	@Override
	public ReaderBase.StateID getState()
	{
		return ReaderBase.StateID.AFTERCACHING;
	}

	@Override
	public void paint(int bookSurfaceInfo)
	{
		mReader.paintToOffScreenBuffer(Types.TAG.AFTERCACHING.getNumVal());
	}
}
