package com.adobe.reader.States;

import com.adobe.reader.rmsdk.async.ReaderAsyncResult;

/**
 * A state of the RMSDK reader: the reader hands it the SDK's asynchronous results.
 */
public interface States
{
	void handleAsyncResult(ReaderAsyncResult result);
}
