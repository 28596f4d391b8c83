// Stand-in for the reader SDK's native side: the JNI bridge loader. There is no native library to
// load; initialize keeps the application context (its files folder holds the activation record).
package com.adobe.rmsdk.android;

import android.content.Context;

import com.adobe.reader.rmsdk.RMSDK_API;

public class RMSDKJavaBridge
{
    public static boolean initialize(Context context)
    {
        RMSDK_API.setAppContext(context.getApplicationContext());
        return true;
    }
}
