// Stand-in for the reader SDK's native side: the SDK's resource folder in the app's cache. The
// stand-in renders with the platform's fonts, so the folder holds no resources of its own.
package com.adobe.reader.rmsdk;

import android.content.Context;

import java.io.File;

public class RMSDKResManager
{
    private final File mResFolder;

    public RMSDKResManager(Context context)
    {
        mResFolder = new File(context.getCacheDir(), "rmsdk");
    }

    /** Creates the folder when it is missing; rmsdk_init checks that it exists. */
    public void copyResourcesToCacheIfRequired()
    {
        if (!mResFolder.isDirectory())
            mResFolder.mkdirs();
    }

    public String getResFolderPath()
    {
        return mResFolder.getAbsolutePath();
    }
}
