package com.adobe.reader.contentInfo;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.reader.reader.BookmarkItem;
import com.adobe.reader.rmsdk.RMSDKWrapperCallbackParam;
import com.adobe.reader.rmsdk.RMSDK_API;
import com.adobe.reader.rmsdk.Types;
import com.adobe.reader.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * One book of the library: its file, the SDK's record of it with its rights, the reading settings
 * (font size, margins, last position) and its bookmarks and highlights. The bookmark list is kept
 * sorted by start location, so it can be binary searched. close() gives the native record, its
 * rights and the bookmarks' locations back.
 */
public class ContentRecord
{
	private static final String DIGITAL_EDITIONS_NAMESPACE = "http://ns.adobe.com/digitaleditions";
	private static final int DEFAULT_FONT_SIZE = 16;

	public enum MARGIN_SIZE
	{
		SMALL, MEDIUM, LARGE
	}

	private final String mContentFilePath;
	private final String mTitle;
	private final String mAuthor;
	private long mRecordHandle;
	private Rights mRights;

	private Types.RECORD_TYPE mRecordType;
	private int mFontSize = DEFAULT_FONT_SIZE;
	private MARGIN_SIZE mMarginSize = MARGIN_SIZE.MEDIUM;
	private String mLastReadBookmark = "";
	private final List<BookmarkItem> mBookmarks = new ArrayList<>();
	private Bitmap mThumbnail;
	private boolean mIsThumbnailNew;
	private String mIsFavourite;

	/**
	 * The record of the book file at the path, titled and authored as the library knows it. A
	 * missing file gets no SDK record (and no rights).
	 */
	public ContentRecord(String contentFilePath, String title, String author)
	{
		mContentFilePath = contentFilePath;
		mTitle = title;
		mAuthor = author;
		mRecordType = Utils.getRecordType(contentFilePath);
		mRecordHandle = RMSDK_API.record_create(contentFilePath);
		mRights = new Rights(mRecordHandle != 0 ? RMSDK_API.record_getRights(mRecordHandle) : 0);
		// A record without a thumbnail takes the first page it shows as one.
		mIsThumbnailNew = true;
	}

	/**
	 * Page margins per size, in pixels at scale 1 (the reader halves and scales them). A new Rect
	 * each call, so callers may change it.
	 */
	public static Rect getMargin(MARGIN_SIZE marginSize)
	{
		switch (marginSize)
		{
			case SMALL:
				return new Rect(20, 20, 20, 20);
			case LARGE:
				return new Rect(80, 80, 80, 80);
			case MEDIUM:
			default:
				return new Rect(40, 40, 40, 40);
		}
	}

	public Types.RECORD_TYPE getType()
	{
		return mRecordType;
	}

	public void setRecordType(Types.RECORD_TYPE recordType)
	{
		mRecordType = recordType;
	}

	public int getFontSize()
	{
		return mFontSize;
	}

	public void setFontSize(int fontSize)
	{
		mFontSize = fontSize;
	}

	public MARGIN_SIZE getMarginSize()
	{
		return mMarginSize;
	}

	public void setMarginSize(MARGIN_SIZE marginSize)
	{
		mMarginSize = marginSize;
	}

	/**
	 * The bookmark string of the last position read; "" when there is none.
	 */
	public String lastReadBookmark()
	{
		return mLastReadBookmark;
	}

	public void setLastReadBookmark(String bookmark)
	{
		mLastReadBookmark = (bookmark == null) ? "" : bookmark;
	}

	/**
	 * Bookmarks and highlights, sorted by start location.
	 */
	public List<BookmarkItem> getBookmarks()
	{
		return mBookmarks;
	}

	/**
	 * Inserted at its place by start location, so the list stays sorted.
	 */
	public void addBookmark(BookmarkItem item)
	{
		int index = Collections.binarySearch(mBookmarks, item);
		if (index < 0)
			index = -index - 1;
		mBookmarks.add(index, item);
	}

	/**
	 * Removes this item (the same object) and gives its locations back.
	 */
	public void removeBookmark(BookmarkItem item)
	{
		if (mBookmarks.remove(item))
			item.release();
	}

	/**
	 * Replaces the stored item with the same UUID by this one (a changed note, for example).
	 */
	public void updateBookmark(BookmarkItem item)
	{
		for (int i = 0; i < mBookmarks.size(); i++)
		{
			BookmarkItem stored = mBookmarks.get(i);
			if (stored != item && stored.getUUID() != null && stored.getUUID().equals(item.getUUID()))
			{
				mBookmarks.set(i, item);
				stored.release();
				return;
			}
		}
	}

	public boolean isThumbnailNew()
	{
		return mIsThumbnailNew;
	}

	public void setThumbnail(Bitmap thumbnail)
	{
		mThumbnail = thumbnail;
		mIsThumbnailNew = (thumbnail == null);
	}

	public Bitmap thumbnail()
	{
		return mThumbnail;
	}

	public String contentFilePath()
	{
		return mContentFilePath;
	}

	public String title()
	{
		return mTitle;
	}

	public String author()
	{
		return mAuthor;
	}

	public boolean isACSM()
	{
		return mRecordType == Types.RECORD_TYPE.ACSM;
	}

	/**
	 * Books of the library come from the user's book service.
	 */
	public boolean isSynced()
	{
		return doesExist();
	}

	/**
	 * A licence (ACSM) is never fulfilled here; a book file is its own content.
	 */
	public boolean isFulfilled()
	{
		return !isACSM() && doesExist();
	}

	public boolean doesExist()
	{
		return mContentFilePath != null && new File(mContentFilePath).isFile();
	}

	/**
	 * Expired when the SDK marked it so, or its display permission ran out.
	 */
	public boolean isExpired()
	{
		RMSDKWrapperCallbackParam expired = new RMSDKWrapperCallbackParam();
		if (mRecordHandle != 0)
			RMSDK_API.record_getPrivateData(mRecordHandle, DIGITAL_EDITIONS_NAMESPACE, "expired", expired);
		if ("true".equals(expired.objectVal))
			return true;

		long expiration = expirationTime().getTime();
		return expiration != 0 && expiration < System.currentTimeMillis();
	}

	/**
	 * A loan carries a loan ID on its display permission.
	 */
	public boolean isBorrowed()
	{
		String loanID = mRights.getDisplayPermission().mLoanID;
		return loanID != null && !loanID.isEmpty();
	}

	/**
	 * Not opened yet: no position was ever saved.
	 */
	public boolean isNew()
	{
		return mLastReadBookmark.isEmpty();
	}

	/**
	 * No finished mark is kept for a book.
	 */
	public boolean isDone()
	{
		return false;
	}

	/**
	 * When the display permission expires; time 0 when it never does.
	 */
	public Date expirationTime()
	{
		return new Date(mRights.getDisplayPermission().mExpiration);
	}

	public long getRecordHandle()
	{
		return mRecordHandle;
	}

	public void setIsFavourite(String isFavourite)
	{
		mIsFavourite = isFavourite;
	}

	public void close()
	{
		for (BookmarkItem item : mBookmarks)
			item.release();
		mBookmarks.clear();
		mRights.releaseRights();
		if (mRecordHandle != 0)
			RMSDK_API.record_release(mRecordHandle);
		mRecordHandle = 0;
	}
}
