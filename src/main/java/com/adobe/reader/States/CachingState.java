package com.adobe.reader.States;

import com.adobe.reader.reader.RMSDKReader;
import com.adobe.reader.reader.ReaderBase;
import com.adobe.reader.rmsdk.Types;

/**
 * Pages are rendered for the page cache, not for the screen: each paint is tagged CACHING, so its
 * result is compressed into the cache instead of being blitted.
 */
public class CachingState extends BaseState
{
	public CachingState(RMSDKReader reader)
	{
		super(reader);
	}

	@Override
	public ReaderBase.StateID getState()
	{
		return ReaderBase.StateID.CACHING;
	}

	@Override
	public void paint(int bookSurfaceInfo)
	{
		mReader.paintToOffScreenBuffer(Types.TAG.CACHING.getNumVal());
	}
}
