/*
 * Wraps a reference-counted native location handle and records whether this object holds one
 * reference it must give back through release(). The factories get handles from the current reader
 * by bookmark or page position and take ownership without adding a reference. The public
 * constructor and createCopy add a reference instead. The bookmark and page position are fetched
 * from native code on first use and cached. forceLock stops release() from freeing the handle
 * until forceRelease() clears the lock, and finalize only logs when an owned handle was never
 * released.
 */
package com.adobe.reader.reader;

import android.util.Log;

import com.adobe.reader.ReaderApp;
import com.adobe.reader.rmsdk.RMSDKWrapperCallbackParam;
import com.adobe.reader.rmsdk.RMSDK_API;
import com.adobe.reader.rmsdk.Types;

public class Location
{
	public static final String TAG = "ARK.[Location]";

    /**
     * Values match the integers returned by the native compare, and INVALID (-2) also covers zero
     * handles and failed calls.
     */
    public enum COMPARISION_RESULT {
        INVALID(-2), ASCEND(-1), SAME(0), DESCEND(1);
        private int mNumVal = -2;

        COMPARISION_RESULT(int val) { this.mNumVal = val; }
        public int getNumVal() { return mNumVal; }
    }

    /**
     * Zero means no native location, which is exactly what isValid tests.
     */
    private long   mNativeLocationHandle = 0;
    /**
     * Every constructor sets this, and the first effective release() clears it, so the handle is
     * released at most once.
     */
    private boolean mToRelease = false;
    private String mBookmarkString;
    /**
     * -1 means not yet fetched, and getPagePosition treats any negative value as unknown.
     */
    private double mPagePosition = -1;
    /**
     * While true, release() only logs a warning and keeps the handle.
     */
    private boolean mNeedsForceToRelease = false;

    // IMPORTANT: Location  consumes native handle passed to it
    //            Thus, if you don't want to take ownership, AddRef()
    //            the passed in handle before calling this constructor
    private Location(long nativeLocationHandle, boolean bTake)
    {
        mNativeLocationHandle = nativeLocationHandle;
        // With bTake false the caller keeps its own reference, so one is added here for this
        // object; a zero handle is never AddRef'd.
        if(nativeLocationHandle != 0 && !bTake)
            AddRef(nativeLocationHandle);
        mToRelease = true; //The ownership is taken by this object, release it on release()
    }
    
    //mNeedsForceToRelease is set 'true' so only forceRelease will be able to release this object
    public Location forceLock() {
    	mNeedsForceToRelease = true;
    	return this;
    }

    // IMPORTANT:  Location will AddRef() the passed in native handle
    public Location(long nativeLocationHandle) { this(nativeLocationHandle, false);	}

    public static Location CreateFromBookmarkString(String bookmark) {
        long nativeHandle = RMSDK_API.reader_getLocationByBookmark(ReaderApp.getReader().getNativeReaderHandle(), bookmark);
        // The reference returned by the lookup passes to the new Location, and caching the
        // bookmark spares getBookmark a native query.
        Location loc = new Location(nativeHandle, true);
        loc.mBookmarkString = bookmark;
        return loc;
    }

    public static Location CreateFromPagePosition(double position) {
        long nativeHandle = RMSDK_API.reader_getLocationByPosition(ReaderApp.getReader().getNativeReaderHandle(), position);
        Location loc = new Location(nativeHandle, true);
        // A negative position is cached too, but getPagePosition still queries native code for it.
        loc.mPagePosition = position;
        return loc;
    }

    public static Location CreateFromNativeHandle(long nativeHandle)
    {
        // Takes the caller's reference without adding one, so the caller must not release that
        // handle itself.
        return new Location(nativeHandle, true);
    }

    public Location createCopy() {
        // Adds a reference to the same native location; the copy does not carry the cached
        // bookmark, position or lock flag and must be released on its own.
        return new Location(mNativeLocationHandle);
    }

    /**
     * Uses Object identity, so two Locations on the same handle are not equal; use compare to
     * order locations.
     */
    @Override
    public boolean equals(Object rhs)
    {
        return super.equals(rhs);
    }

    public boolean isValid() { return(mNativeLocationHandle != 0); }
    public long getHandle() { return mNativeLocationHandle; }

    @Override
    public void finalize() throws Throwable {
        super.finalize();

        // Only logs the leak and never frees the handle, and getBookmark may still query native
        // code here.
        if(mToRelease && mNativeLocationHandle!=0) {
            Log.e(TAG, "Location object is leaked: "+getBookmark());
        }
    }

    private static void AddRef( long nativeHandle)
    {
        RMSDK_API.location_addRef(nativeHandle);
    }

    private static void Release( long nativeHandle)
    {
       if(nativeHandle!=0)
           RMSDK_API.location_release(nativeHandle);
    }
    
    /**
     * After the first release mToRelease is false, so a second call logs an error instead of
     * releasing twice. The handle value is kept, so isValid stays true afterwards.
     */
    public void release() {
    	if(!mNeedsForceToRelease) {
	        if(mToRelease) {
	            Release( mNativeLocationHandle);
	            mToRelease = false ;
	        } else if(mNativeLocationHandle != 0) {
                Log.e(TAG, "Trying to release already release object!");
	        }
    	}
    	else {
    		Log.w(TAG,"mNeedsForceToRelease is set 'true', only forceRelease will be able to release this object, "+
                      "but call forceRelease only on objects that you've created");
    	}
	}

    /**
     * Logs when used on an unlocked object with a handle, but still clears the lock and releases
     * through release().
     */
    public void forceRelease() {
        if(!mNeedsForceToRelease && mNativeLocationHandle != 0) {
            Log.e(TAG,"This object does not forceRelease() to be called, please use release() for object that don't have "+
                      " mNeedsForceToRelease set ");
    	}
    	
    	//after this forceRelease() call any call to release() will actually release the object
    	mNeedsForceToRelease = false;
    	release();
    }

    public static COMPARISION_RESULT compareLocation( long nativeHandle1, long nativeHandle2) {
        // A zero handle on either side gives INVALID without calling native code.
        if( 0 == nativeHandle1 || 0 == nativeHandle2)
            return COMPARISION_RESULT.INVALID ;

        // the native comparison result is returned through the callback param
        COMPARISION_RESULT result = COMPARISION_RESULT.INVALID ;
        RMSDKWrapperCallbackParam ret = new RMSDKWrapperCallbackParam();
        // Seeded with -2, so if the native call leaves the value untouched the result maps to
        // INVALID.
        ret.longVal = COMPARISION_RESULT.INVALID.getNumVal();

        // A failure return code, or any value other than -1, 0 or 1, yields INVALID.
        if(RMSDK_API.location_compare(nativeHandle1 ,nativeHandle2, ret) ==  Types.RET_CODE.SUCCESS.getNumVal()) {
            if(ret.longVal == COMPARISION_RESULT.ASCEND.getNumVal())
                result = COMPARISION_RESULT.ASCEND;
            else if(ret.longVal == COMPARISION_RESULT.SAME.getNumVal())
                result = COMPARISION_RESULT.SAME;
            else if(ret.longVal == COMPARISION_RESULT.DESCEND.getNumVal())
                result = COMPARISION_RESULT.DESCEND;
            else
                result = COMPARISION_RESULT.INVALID;
        }

        return result;
    }

    public COMPARISION_RESULT compare(final Location location) {
    	// A null location throws NullPointerException.
    	return compareLocation(this.getHandle(), location.getHandle());
    }

    public COMPARISION_RESULT compare(final long nativeLocationHandle) {
    	return compareLocation(this.getHandle(), nativeLocationHandle);
    }

    public String getBookmark() {
        // A null native result is logged and stays null, so the next call queries again; an empty
        // string is logged but cached.
        if(mBookmarkString == null) {
            RMSDKWrapperCallbackParam ret = new RMSDKWrapperCallbackParam();
            RMSDK_API.location_getBookmark(mNativeLocationHandle, ret);
            mBookmarkString = (String) ret.objectVal;
            if(mBookmarkString == null || mBookmarkString.isEmpty()) {
                Log.e(TAG, "Invalid bookmark string");
            }
        }
        return mBookmarkString;
    }

    public double getPagePosition() {
        // A negative result is logged and not treated as cached, so the next call queries again.
        if(mPagePosition < 0) {
            mPagePosition = RMSDK_API.location_getPagePosition(mNativeLocationHandle);
            if(mPagePosition < 0) {
                Log.e(TAG, "Invalid page position");
            }
        }
        return mPagePosition;
    }
}
