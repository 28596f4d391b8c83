package com.adobe.reader.States;

import com.adobe.reader.reader.RMSDKReader;
import com.adobe.reader.reader.ReaderBase;

/**
 * The first viewport and the record's saved settings are being applied. Pages painted now are not shown (the SDK's results tagged INITIALIZING are dropped), so painting waits.
 */
public class InitializingState extends BaseState
{
	public InitializingState(RMSDKReader reader)
	{
		super(reader);
	}

	@Override
	public ReaderBase.StateID getState()
	{
		return ReaderBase.StateID.INITIALIZING;
	}
}
