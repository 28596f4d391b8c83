package com.adobe.reader.utils;

/**
 * Callback the native workflows call back into. state is the workflow's state (an ordinal of its
 * state enum), handle the workflow or item handle, p1 and p2 its parameters (usually
 * RMSDKWrapperCallbackParam objects, or null).
 */
public abstract class MulticastDelegate
{
	public MulticastDelegate()
	{
	}

	public abstract void invoke(int state, long handle, Object p1, Object p2);
}
