package com.adobe.reader.States;

import com.adobe.reader.reader.RMSDKReader;
import com.adobe.reader.reader.ReaderBase;

/**
 * The reader exists but has no viewport yet: nothing can be painted.
 */
public class CreatedState extends BaseState
{
	public CreatedState(RMSDKReader reader)
	{
		super(reader);
	}

	@Override
	public ReaderBase.StateID getState()
	{
		return ReaderBase.StateID.CREATED;
	}
}
