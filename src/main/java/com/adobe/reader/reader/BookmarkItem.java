/*
 * Holds one bookmark or highlight annotation: a LocationRange, its type, date, chapter title,
 * highlighted and note text, on-screen position and size, and a UUID. The type comes from whether
 * the range's start and end bookmarks match. Items sort by start location, and compareTo hands
 * that work to Location.compare. The range is released through release, and setRange also releases
 * the old range before it builds a new one.
 */
package com.adobe.reader.reader;

import android.graphics.Point;
import android.util.Log;

import com.adobe.reader.ReaderApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class BookmarkItem implements Comparable<BookmarkItem> {
	/**
	 * Numeric values are 0, 1 and 2; this class assigns only BOOKMARK and ANNOTATION, never ANY.
	 */
	public enum Type {
		BOOKMARK(0), ANNOTATION(1), ANY(2);
		private int mVal;

		private Type(int val) {
			mVal = val;
		}

		public int getNumVal() {
			return mVal;
		}
	};

	private static final String TAG = "ARK.[BookmarkItem]";

	private Date mDate;
	private Point mPosition = new Point();
	private Point mSize = new Point();
	private boolean mIsVisible;
	private String mChapterTitle;
	private String mUUID;
	private LocationRange mRange;

	private Type mItemType;

	private String mHighlightedText = "";

	public Location getStartLocation() {
		return mRange.getStartLocation();
	}

	public Location getEndLocation() {
		return mRange.getEndLocation();
	}

	/**
	 * Runs before every range replacement, so an old range is released before its reference is
	 * dropped, and it does nothing when there is no range.
	 */
	private void checkAndReleaseRange() {
		if (mRange != null) {
			mRange.release();
			mRange = null;
		}
	}

	private void setRange(Location start, Location end) {
		checkAndReleaseRange();
		mRange = new LocationRange(start, end);
		// A null start counts as a bookmark; otherwise equal bookmark strings at both ends mean a
		// single point, so BOOKMARK.
		if (start == null || start.getBookmark().equals(end.getBookmark())) {
			mItemType = Type.BOOKMARK;
		} else {
			mItemType = Type.ANNOTATION;
		}
	}

	public void setRange(String startBookmark, String endBookmark) {
		checkAndReleaseRange();
		mRange = new LocationRange(startBookmark, endBookmark);
		// A string overload of the same rule: for example, identical start and end strings give
		// BOOKMARK, and different ones give ANNOTATION; startBookmark must be non-null.
		if (startBookmark.equals(endBookmark)) {
			mItemType = Type.BOOKMARK;
		} else {
			mItemType = Type.ANNOTATION;
		}
	}

	public Date getDate() {
		return mDate;
	}

	public void setDate(Date mDate) {
		this.mDate = mDate;
	}

	public String getChapterTitle() {
		return mChapterTitle;
	}

	public void setChapterTitle(String chapterTitle) {
		this.mChapterTitle = chapterTitle;
	}

	public String getHighlightedText() {
		return mHighlightedText;
	}

	public void setHighlightedText(String highlightedText) {
		this.mHighlightedText = highlightedText;
	}

	public String getNoteText() {
		return mNoteText;
	}

	public void setNoteText(String mNoteText) {
		this.mNoteText = mNoteText;
	}

	private String mNoteText = "";

	public Point getPosition() {
		return mPosition;
	}

	public void setPosition(Point mPosition) {
		this.mPosition = mPosition;
	}

	public Point getSize() {
		return mSize;
	}

	public void setSize(Point mSize) {
		this.mSize = mSize;
	}

	public String getUUID() {
		return mUUID;
	}

	public void setUUID(String mUUID) {
		this.mUUID = mUUID;
	}

	public boolean isVisible() {
		return mIsVisible;
	}

	public void setIsVisible(boolean isVisible) {
		this.mIsVisible = isVisible;
	}

	private Date mCommentDate;

	public Date getCommentDate() {
		return mCommentDate;
	}

	public void setCommentDate(Date commentDate) {
		this.mCommentDate = commentDate;
	}

	/**
	 * Builds a single-point bookmark with a random UUID, the current time, and the chapter title
	 * set to that date in the default locale's date style.
	 */
	public static BookmarkItem CreateWithCurrentDate(Location loc) {
		BookmarkItem item = new BookmarkItem();
		item.mUUID = UUID.randomUUID().toString();
		item.mItemType = Type.BOOKMARK;
		item.mDate = new Date();
		item.mRange = new LocationRange(loc,loc);
		item.mChapterTitle = SimpleDateFormat.getDateInstance().format(item.mDate);
		return item;
	}

	/**
	 * Starts as a bookmark at the range start, then switches the type and sets the end. The
	 * comment date is cloned, so changing one Date object later leaves the other untouched.
	 */
	public static BookmarkItem CreateAnnotationWithCurrentDate(LocationRange range) {
		BookmarkItem item = CreateWithCurrentDate(range.getStartLocation());
		item.mItemType = Type.ANNOTATION;
		item.mNoteText = "";
		item.mCommentDate = (Date) item.mDate.clone();
		item.mRange.setEndLocation(range.getEndLocation());
		return item;
	}

	/**
	 * Returns 0 with no reader, or when this item's range, the other item or its range is null, so
	 * such items compare equal to everything.
	 */
	@Override
	public int compareTo(BookmarkItem another) {
		if (ReaderApp.getReader() == null) {
			return 0;
		}

		if (mRange == null || another == null || another.mRange == null) {
			Log.e(TAG, "BookmarkItem another (" + another + ") is null or has a range object that is null. We return 0.");
			FirebaseCrashlytics.getInstance().log("Oh my, we're trying to compare a location to another location that is null or has a range object that is null. We return 0.");
			return 0;
		}

		// Order follows the numeric value of the start locations' comparison result.
		return getStartLocation().compare(another.getStartLocation()).getNumVal();
	}

	public boolean isBookmark() {
		return mItemType == Type.BOOKMARK;
	}

	public boolean isAnnotation() {
		return mItemType == Type.ANNOTATION;
	}

	@Override
	public String toString() {
		return String.format("%s\n\t %s\n\t %s\n\t %s\n\t %s\n\t", isBookmark() ? "BookmarkItemTypePage" : "BookmarkItemTypeHighlight",
				getChapterTitle(), getHighlightedText(), getNoteText(), mCommentDate != null ? mCommentDate.toString() : "");
	}

	/**
	 * Turns the zero-based page position into a one-based whole number; for example 4.6 becomes
	 * 5.6 and is truncated to 5. With no reader, it returns 0.
	 */
	public int getPageNumber() {
		int res = 0;
		if (ReaderApp.getReader() != null) {
			res = (int) (getStartLocation().getPagePosition() + 1.0);
		}
		return res;
	}

	public void release() {
		checkAndReleaseRange();
	}

	/**
	 * Returns false after release, because that sets the range to null.
	 */
	public boolean hasValidLocations() {
		return mRange != null && mRange.isValid();
	}
}
