// Stand-in for the reader SDK's native side: one asynchronous result of a reader call (page
// changed, surface painted, word selected, selection range available).
package com.adobe.reader.rmsdk.async;

import com.adobe.reader.reader.READER_ASYNC_MESSAGES;
import com.adobe.reader.rmsdk.RMSDKWrapperCallbackParam;

import java.util.ArrayList;

/**
 * mTag echoes the tag or state number given to the call that produced the result.
 */
public class ReaderAsyncResult
{
    public int mTag;
    private final READER_ASYNC_MESSAGES mReaderMsg;
    private final ArrayList<RMSDKWrapperCallbackParam> mOutParams;

    public ReaderAsyncResult(READER_ASYNC_MESSAGES readerMsg, int tag, ArrayList<RMSDKWrapperCallbackParam> outParams)
    {
        mReaderMsg = readerMsg;
        mTag = tag;
        mOutParams = outParams;
    }

    public READER_ASYNC_MESSAGES getReaderMsg()
    {
        return mReaderMsg;
    }

    public ArrayList<RMSDKWrapperCallbackParam> getOutParams()
    {
        return mOutParams;
    }
}
