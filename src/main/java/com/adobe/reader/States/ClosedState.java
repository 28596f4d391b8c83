package com.adobe.reader.States;

import com.adobe.reader.reader.RMSDKReader;
import com.adobe.reader.reader.ReaderBase;

/**
 * The reader is closed: nothing is painted any more.
 */
public class ClosedState extends BaseState
{
	public ClosedState(RMSDKReader reader)
	{
		super(reader);
	}

	@Override
	public ReaderBase.StateID getState()
	{
		return ReaderBase.StateID.CLOSED;
	}
}
