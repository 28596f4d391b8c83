/*
 * Pairs a LocationRange with an integer index and forwards location getters and setters to that
 * range. The owner must call release to free the range; if an instance is collected while it still
 * holds one, finalize logs an error.
 */
package com.adobe.reader.reader;

import android.util.Log;

public class ContentRange {
    public static final String TAG = "ARK.[ContentRange]";
    
    private int mIndex;
    private LocationRange mRange;

    public ContentRange(Location startPos, Location endPos, int index) {
        mRange = new LocationRange(startPos, endPos);
        mIndex = index;
    }

    public ContentRange(long startPos, long endPos, int index) {
        mRange = new LocationRange(startPos, endPos);
        mIndex = index;
    }

    public ContentRange() {
        // The default is an empty range from 0 to 0, with index -1.
        this(0L, 0L, -1);
    }

    public ContentRange(ContentRange other) {
        // Builds a new LocationRange from the other item's locations instead of sharing its range,
        // so the copy must be released separately.
        this(other.getStartLocation(), other.getEndLocation(), other.getIndex());
    }

    public Location getStartLocation() {
        return mRange.getStartLocation();
    }

    public Location getEndLocation() {
        return mRange.getEndLocation();
    }

    public int getIndex() {
        return mIndex;
    }

    public void setStartLocation(Location start) {
        mRange.setStartLocation(start);
    }

    public void setStartLocation(long location) {
        mRange.setStartLocation(location);
    }

    public void setEndLocation(Location end) {
        mRange.setEndLocation(end);
    }

    public void setEndLocation(long location) {
        mRange.setEndLocation(location);
    }

    final public LocationRange getLocationRange() {
        return mRange;
    }

    /**
     * After this, every getter and setter here throws NullPointerException, and so does a second
     * release.
     */
    public void release() {
        mRange.release();
        mRange = null;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (mRange != null) {
            Log.e(TAG, "ContentRange is leaked!");
        }
    }
}
