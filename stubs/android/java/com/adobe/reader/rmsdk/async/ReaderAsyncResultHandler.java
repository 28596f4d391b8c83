// Stand-in for the reader SDK's native side: receiver of a reader's asynchronous results.
package com.adobe.reader.rmsdk.async;

public interface ReaderAsyncResultHandler
{
    void handleAsyncResult(ReaderAsyncResult result);
}
