/*
 * Holds a start and an end Location that the range owns. Each setter releases the previous
 * Location when its handle is non-zero, then stores a new one. Handle and Location arguments get a
 * fresh native reference, and string arguments are looked up as bookmarks. release() gives back
 * both and nulls the fields, which finalize checks in order to log a leak.
 */
package com.adobe.reader.reader;

import android.util.Log;

public class LocationRange
{
	public static final String TAG = "ARK.[LocationRange]";
	private Location mStartLocation;
	private Location mEndLocation;

	/**
	 * Only the handles of the given Locations are kept, each with a new reference, so the caller
	 * still owns and must release its own objects.
	 */
	public LocationRange(Location startLoc, Location endLoc) {
		setStartLocation(startLoc);
		setEndLocation(endLoc);
	}

	public LocationRange(long start, long end) {
		setStartLocation(start);
		setEndLocation(end);
	}

	public LocationRange(String startStr, String endStr) {
		setStartLocation(startStr);
		setEndLocation(endStr);
	}

	public LocationRange createCopy() {
		// The copy adds its own references, so both ranges must be released separately.
		return new LocationRange(mStartLocation, mEndLocation);
	}

	public Location getStartLocation() {
		return mStartLocation;
	}

	public void setStartLocation(Location start) {
		// A null Location becomes handle 0, which stores an invalid Location.
		setStartLocation(start != null ? start.getHandle() : 0);
	}

	public void setStartLocation(long start) {
		releaseIfValid(mStartLocation);
		mStartLocation = new Location(start);
	}

	public void setStartLocation(String withBookmarkStr) {
		releaseIfValid(mStartLocation);
		mStartLocation = Location.CreateFromBookmarkString(withBookmarkStr);
	}

	public Location getEndLocation() {
		return mEndLocation;
	}

	public void setEndLocation( Location end) {
		setEndLocation(end != null ? end.getHandle() : 0);
	}

	public void setEndLocation( long end) {
		releaseIfValid(mEndLocation);
		mEndLocation = new Location(end);
	}

	public void setEndLocation( String withBookmarkStr) {
		releaseIfValid(mEndLocation);
		mEndLocation = Location.CreateFromBookmarkString(withBookmarkStr);
	}

	public void update( long start, long end)
	{
		// Only an end whose handle differs is replaced, which avoids releasing and re-adding the
		// same native location; calling this after release() throws because the fields are null.
		if(mStartLocation.getHandle()!=start)
			setStartLocation( start) ;

		if(mEndLocation.getHandle()!=end)
			setEndLocation( end) ;
	}

	private static void releaseIfValid(Location location) {
		// A zero-handle Location holds nothing native to give back.
		if(location != null && location.isValid()) {
			location.release();
		}
	}

	public void invert()
	{
		// Swaps the two Location objects without touching native references.
		Location temp = mStartLocation ;
		mStartLocation = mEndLocation ;
		mEndLocation = temp ;
	}

	public void release()
	{
		releaseIfValid(mStartLocation) ;
		releaseIfValid(mEndLocation) ;
		
		mEndLocation =null;
		mStartLocation =null;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();

		if(mStartLocation != null || mEndLocation != null) {
			Log.e(TAG,"LocationRange leaks Location!");
		}
	}

	public boolean isValid() {
		// False after release(), because both fields are then null.
		return mStartLocation != null && mEndLocation != null
				&& mStartLocation.getHandle() != 0 && mEndLocation.getHandle() != 0;
	}
}
