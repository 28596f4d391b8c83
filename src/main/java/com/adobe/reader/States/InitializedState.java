package com.adobe.reader.States;

import com.adobe.reader.reader.RMSDKReader;
import com.adobe.reader.reader.ReaderBase;

/**
 * The viewport is set and the saved position and settings are applied. The first paint makes the
 * reader READY and paints the page through the READY state.
 */
public class InitializedState extends BaseState
{
	public InitializedState(RMSDKReader reader)
	{
		super(reader);
	}

	@Override
	public ReaderBase.StateID getState()
	{
		return ReaderBase.StateID.INITIALIZED;
	}

	@Override
	public void paint(int bookSurfaceInfo)
	{
		mReader.setState(ReaderBase.StateID.READY);
		mReader.paint(bookSurfaceInfo);
	}
}
