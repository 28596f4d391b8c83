package com.adobe.reader.States;

import com.adobe.reader.reader.RMSDKReader;
import com.adobe.reader.reader.ReaderBase;

import java.util.EnumMap;

/**
 * Gives the RMSDK reader the state object of each StateID. Each state is made once and kept, so
 * a selection held by a state survives leaving and re-entering it.
 */
public class StateFactory
{
	private RMSDKReader mReader;
	private final EnumMap<ReaderBase.StateID, BaseState> mStates = new EnumMap<>(ReaderBase.StateID.class);

	public StateFactory(RMSDKReader reader)
	{
		mReader = reader;
	}

	public BaseState getState(ReaderBase.StateID stateID)
	{
		BaseState state = mStates.get(stateID);
		if (state == null)
		{
			state = createState(stateID);
			mStates.put(stateID, state);
		}
		return state;
	}

	private BaseState createState(ReaderBase.StateID stateID)
	{
		switch (stateID)
		{
			case CREATED:
				return new CreatedState(mReader);
			case INITIALIZING:
				return new InitializingState(mReader);
			case INITIALIZED:
				return new InitializedState(mReader);
			case READY:
				return new ReadyState(mReader);
			case CACHING:
				return new CachingState(mReader);
			case AFTERCACHING:
				return new AfterCachingState(mReader);
			case CLOSED:
			default:
				return new ClosedState(mReader);
		}
	}

	/**
	 * Ends every state's selection and forgets the states and the reader.
	 */
	public void close()
	{
		for (BaseState state : mStates.values())
			state.clearSelection();
		mStates.clear();
		mReader = null;
	}
}
