// Stand-in for the reader SDK's native side: the in/out value holder of the wrapper calls.
package com.adobe.reader.rmsdk;

/**
 * Strings travel in objectVal, so getStringVal and (String) objectVal read the same value. Without
 * an object, toString prints doubleVal as "%f" does.
 */
public class RMSDKWrapperCallbackParam
{
    public long longVal;
    public double doubleVal;
    public Object objectVal;

    public RMSDKWrapperCallbackParam()
    {
    }

    public RMSDKWrapperCallbackParam(Object value)
    {
        objectVal = value;
    }

    public String getStringVal()
    {
        return (objectVal instanceof String) ? (String) objectVal : null;
    }

    @Override
    public String toString()
    {
        return (objectVal != null) ? objectVal.toString() : String.format("%f", doubleVal);
    }
}
