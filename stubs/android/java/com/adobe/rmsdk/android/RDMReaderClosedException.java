// Stand-in for the reader SDK's native side: thrown by a reader call made after the reader was closed.
package com.adobe.rmsdk.android;

public class RDMReaderClosedException extends RuntimeException
{
    public RDMReaderClosedException(String message)
    {
        super(message);
    }
}
