/*
 * Provides the base reader that wraps one native reader handle and forwards layout, margin, font,
 * matrix, hit-test, highlight and search calls to RMSDK_API, keeping a little Java-side state
 * beside it. The lifecycle follows StateID: initialize moves to INITIALIZING, setViewport then
 * restores the saved reader state and moves to INITIALIZED, and close moves to CLOSED before
 * releasing the engine and helpers. Subclasses supply the view, painting, the search helper and
 * setStateID, and they assign fields such as mReaderState, mCache and mReaderNavigation, which
 * this class reads but never creates. Highlights made here are also recorded as bookmarks in the
 * current ContentRecord, so the engine's highlights and the record's notes stay paired.
 */
package com.adobe.reader.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.adobe.reader.ReaderApp;
import com.adobe.reader.States.BaseState;
import com.adobe.reader.States.StateFactory;
import com.adobe.reader.contentInfo.ContentRecord;
import com.adobe.reader.reader.ui.RMSDKPageLayout;
import com.adobe.reader.reader.ui.theme.CustomTheme;
import com.adobe.reader.rmsdk.RMSDKEventManager;
import com.adobe.reader.rmsdk.RMSDKWrapperCallbackParam;
import com.adobe.reader.rmsdk.RMSDK_API;
import com.adobe.reader.rmsdk.Types;
import com.adobe.reader.rmsdk.Types.HIGHLIGHT_TYPE;
import com.adobe.reader.rmsdk.Types.HIT_TEST_FLAGS;
import com.adobe.reader.rmsdk.async.ReaderAsyncResult;
import com.adobe.reader.rmsdk.async.ReaderAsyncResultHandler;
import com.adobe.reader.utils.Matrix;
import com.adobe.reader.utils.Point;
import com.adobe.reader.utils.Size;
import com.adobe.reader.utils.Utils;

import no.quarivik.ebok.R;

/**
 * Base for concrete readers; it listens for engine events, layout size changes, async results and
 * page changes, but its own handlers do nothing, so subclasses override what they need.
 */
public abstract class ReaderBase implements RMSDKEventManager.RMSDKEventListener,
		RMSDKPageLayout.LayoutSizeChangeListener,
		ReaderAsyncResultHandler, ReaderNavigation.OnPageChangeListener {

	public static final String TAG = "ARK.[ReaderBase]";
	
	/**
	 * Reader lifecycle states. getNumVal gives each state's fixed integer, and that integer is
	 * what setMargins and setFontSize pass to the engine.
	 */
	public enum StateID {
		CREATED(1024), INITIALIZING(1025), INITIALIZED(1026), READY(1027), CLOSED(
				1028), CACHING(1029), AFTERCACHING(1030);

		private int mNumVal;

		public int getNumVal() {
			return mNumVal;
		}

		private StateID(int value) {
			mNumVal = value;
		}
	}

	Types.RECORD_TYPE mRecType;
	/**
	 * Viewport rectangle. Only right and bottom are ever replaced here, so with left and top at 0
	 * they equal the width and height.
	 */
	protected Rect mRect = new Rect(0, 0, 0, 0);
	protected Context mContext;
	/**
	 * Native engine handle used by almost every call; close sets it to 0.
	 */
	protected long mNativeReaderHandle;
	protected ContentRecord mRecord;
	protected PageCache mCache;
	protected StateID mState;
	protected int mColor = 0xFFFFFF;
	protected int mHighLightColor = Color.YELLOW;
	protected int mSelectionColor = Color.BLUE;
	protected OnPaintListener mPaintListener;
	protected StateFactory mStateFactory;
	protected BaseState mCurrentState;
	protected ReaderNavigation mReaderNavigation;
	protected ReaderState mReaderState;
	protected ReaderBookmarkAdapter mBookmarkAdapter;
	protected boolean mIsFixedLayout = false;
	/**
	 * Display scale taken from ReaderApp at construction; setMargins multiplies by it.
	 */
	protected float mDPI = 1.0f;
	protected boolean mIsZoomed = false;
	protected boolean mForcePageRefresh = false;
	protected Bitmap mOffscreenBitmap = null;
	protected boolean mClearCache = false;
	MediaOverlayControl mMediaOverlayControl;
	/**
	 * Page position saved by onOrientationChange so it can be restored after the layout changes;
	 * set together with mIsPageOrientationChanging.
	 */
	double mPagePositionBeforeOrientationChange;
	boolean mIsPageOrientationChanging = false;

	/**
	 * Set only through setNaturalSize; naturalSize does not read these fields and asks the engine
	 * instead.
	 */
	private int mNaturalWidth;
	private int mNaturalHeight;

	/**
	 * The bookmark adapter is built here, while the navigation, state, cache and search helpers
	 * are left for subclasses to assign.
	 */
	protected ReaderBase(long aNativeReaderHandle, Context aContext) {

		mContext = aContext;
		mNativeReaderHandle = aNativeReaderHandle;
		mBookmarkAdapter = new ReaderBookmarkAdapter(this);
		mDPI = ReaderApp.getSCALE();
	}

	public void setClearCache(boolean aClearCache) {
		mClearCache = aClearCache;
	}

	public boolean shouldClearCache() {
		return mClearCache;
	}

	/**
	 * Saves the position of the first location on screen before rotation and raises the changing
	 * flag, because the screen's beginning moves once the page is laid out again.
	 */
	public void onOrientationChange() {
		mPagePositionBeforeOrientationChange = RMSDK_API.location_getPagePosition(getScreenBeginning());
		mIsPageOrientationChanging = true;
	}

	/**
	 * Reports true for fixed-layout readers and false for reflowable ones; the scale argument is
	 * not applied here, so subclasses that zoom must override.
	 */
	public boolean scaleTo(float aScale) {

		if (mIsFixedLayout) {

			return true;
		}

		return false;
	}

	public boolean isFixedLayout() {

		return mIsFixedLayout;
	}

	protected void setFixedLayout(boolean aIsFixedLayout) {
		mIsFixedLayout = aIsFixedLayout;
	}

	public boolean isZoomed() {

		return mIsZoomed;
	}

	public void setZoomed(boolean aIsZoomed) {
		mIsZoomed = aIsZoomed;
	}

	/**
	 * Stores the state before calling setStateID, so a subclass reading mState inside setStateID
	 * already sees the new value.
	 */
	public void setState(StateID aState) {
		mState = aState;
		setStateID(aState);
	}

	/**
	 * First step of the lifecycle; a later setViewport call finishes initialization.
	 */
	public void initialize() {
		setState(StateID.INITIALIZING);
	}

	/**
	 * Restores saved font, margin and similar settings from the record. mReaderState must already
	 * be assigned by the subclass whenever a record is set.
	 */
	protected void configureReader() {
		if (mRecord != null) {
			mReaderState.restore(mRecord);
		}
	}

	/**
	 * Lets each subclass react to a lifecycle change; it is called by setState after mState is
	 * updated.
	 */
	abstract void setStateID(StateID aState);

	public Context getContext() {
		return mContext;
	}

	public abstract View getContentView();

	public abstract void paint();

	public ReaderNavigation getReaderNavigation() {
		return mReaderNavigation;
	}

	public ReaderBookmarkAdapter getBookmarkAdapter() {
		return mBookmarkAdapter;
	}

	/**
	 * Return 'true' if reader and rendering engine support advanced document
	 * manipulation
	 */
	public boolean isNormalized() {
		return true;
	}

	/**
	 * aRecord must not be null, because its type is read straight away and cached in mRecType.
	 */
	public void setRecord(ContentRecord aRecord) {
		mRecord = aRecord;
		mRecType = mRecord.getType();
	}

	public ContentRecord getRecord() {
		return mRecord;
	}

	public long getNativeReaderHandle() {
		return mNativeReaderHandle;
	}

	@Override
	public void handleAsyncResult(ReaderAsyncResult aAsyncResult) {

		// No message is handled here; subclasses override to act on async results.
		switch (aAsyncResult.getReaderMsg()) {
			default:
				break;
		}
	}

	@Override
	public void handleEvent(int aEventID, RMSDKWrapperCallbackParam aWParam,
							RMSDKWrapperCallbackParam aLParam,
							RMSDKWrapperCallbackParam aPParam) {

		// The event id is used as an index into MSG_TYPE's values; the base class ignores every
		// event.
		switch (Types.MSG_TYPE.values()[aEventID]) {
			default:
				break;
		}
	}

	@Override
	public void viewportChanged(int width, int height) {
		// Keeps left and top and replaces right and bottom; for example viewportChanged(800, 1200)
		// on a zero-origin rect gives Rect(0, 0, 800, 1200). mCache must be set before the layout
		// reports a size.
		mRect.set(mRect.left, mRect.top, width, height);
		mCache.setViewport(mRect);
	}

	public Rect getViewportRect() {
		return mRect;
	}

	public Types.RECORD_TYPE getRecType() {
		return mRecType;
	}

	public int getSelectionColor() {
		return mSelectionColor;
	}

	/**
	 * Saves the margin choice in mReaderState, then sends each side at half its value times mDPI;
	 * for example a top margin of 40 with mDPI 2.0 is sent as 40. The sides go in top, right,
	 * bottom, left order with the current state's number, so mState must be set.
	 */
	public void setMargins(ContentRecord.MARGIN_SIZE aMarginSize) {

		mReaderState.setMargin(aMarginSize);

		Rect rect = ContentRecord.getMargin(aMarginSize);

		RMSDK_API.reader_setMargins(mNativeReaderHandle,
				mDPI * rect.top / 2.0f,
				mDPI * rect.right /2.0f,
				mDPI * rect.bottom /2.0f,
				mDPI * rect.left / 2.0f,
				mState.getNumVal());
	}

	/**
	 * Updates the Java-side viewport and the engine together, but, unlike viewportChanged, does
	 * not touch the page cache.
	 */
	public void resize(int aWidth, int aHeight) {

		mRect.set(mRect.left, mRect.top, aWidth, aHeight);
		RMSDK_API.reader_resize(mNativeReaderHandle, aWidth, aHeight);
	}

	/**
	 * Records the font size in mReaderState before the engine relayouts, so a later
	 * configureReader restores the same size.
	 */
	public void setFontSize(int aFontSize) {

		mReaderState.setFont(aFontSize);
		RMSDK_API.reader_setFontSize(mNativeReaderHandle, aFontSize,
				mState.getNumVal());
	}

	public void togglePageNumber(boolean aShowPageNumber) {

		RMSDK_API
				.reader_showPageNumbers(mNativeReaderHandle, aShowPageNumber);
	}

	/**
	 * Return 'true' if Toggle Page Number menu item should be shown for this
	 * reader
	 */
	public boolean shouldDisplayTogglePageNumber() {
		return false;
	}

	/**
	 * Return 'true' if Toggle Page Number menu item should be enabled for this
	 * reader
	 */
	public boolean applyTogglePageNumberOption() {

		return true;
	}

	/**
	 * Return 'true' if Book Name TextView should be shown
	 */
	public boolean shouldDisplayBookName() {
		return true;
	}

	/**
	 * Return 'true' if reader should inverse page cache
	 */
	public boolean shouldInvertPageCache() {
		return true;
	}

	public void setEnvironmentAndNavigationMatrix(Matrix aEnvMatrix,
			Matrix aNavMatrix, int aFlags) {
		RMSDK_API.reader_setEnvironmentAndNavigationMatrix(mNativeReaderHandle,
				aEnvMatrix, aNavMatrix, aFlags);
	}

	public void setEnvironmentMatrix(Matrix aMatrix) {
		RMSDK_API.reader_setEnvironmentMatrix(mNativeReaderHandle, aMatrix);
	}

	public void setNavigationMatrix(Matrix aMatrix) {
		RMSDK_API.reader_setNavigationMatrix(mNativeReaderHandle, aMatrix);
	}

	public void getNavigationMatrix(Matrix aMatrix) {
		RMSDK_API.reader_getNavigationMatrix(mNativeReaderHandle, aMatrix);
	}

	public void updateViewport(ReaderState.Zoom aZoom) {

	}

	public void pageDisplayAnimationEnd() {

	}

	public void pageNavigated(int aDirection) {

	}

	/**
	 * Only the first call after initialize matters: it restores saved settings and moves to
	 * INITIALIZED; later calls do nothing in the base class.
	 */
	public void setViewport(Size aSize, boolean aForceResize) {

		if (mState == StateID.INITIALIZING) {
			configureReader();
			setState(StateID.INITIALIZED);
		}

	}

	public void blit(Bitmap aBitmap) {

	}

	public void paint(int aWidth) {

	}

	public boolean resetZoom() {
		return false;
	}

	public void setNaturalSize(int aWidth, int aHeight) {
		mNaturalWidth = aWidth;
		mNaturalHeight = aHeight;
	}

	public void setForcePageRefresh() {
		mForcePageRefresh = true;
	}

	/**
	 * Both sizes come back through output parameters as doubles from the engine.
	 */
	public Size naturalSize() {

		RMSDKWrapperCallbackParam width = new RMSDKWrapperCallbackParam();
		RMSDKWrapperCallbackParam height = new RMSDKWrapperCallbackParam();
		RMSDK_API.reader_getNaturalSize(mNativeReaderHandle, width, height);

		double widthVal = width.doubleVal;
		double heightVal = height.doubleVal;

		return new Size(widthVal, heightVal);

	}

	public boolean isReadiumBased() {
		return false;
	}

	public void setPagingMode(Types.PAGING_MODE aMode) {

		RMSDK_API.reader_setPagingMode(mNativeReaderHandle, aMode.getNumVal());

	}

	public abstract SearchReader getSearchHelper();
	
	/**
	 * The engine writes the page name for the position into the output parameter's object value,
	 * which is returned as a String.
	 */
	public String pageName(double aPos) {

		RMSDKWrapperCallbackParam nameValue = new RMSDKWrapperCallbackParam();
		RMSDK_API.reader_getPageNameByPosition(mNativeReaderHandle, aPos,
				nameValue);

		return (String) nameValue.objectVal;
	}

	public boolean isValid() {

		return RMSDK_API.reader_isValid(mNativeReaderHandle);
	}

	/**
	 * The engine answers with an integer that Utils.toBool turns into a boolean.
	 */
	public boolean isPasswordProtected() {

		return Utils.toBool(RMSDK_API
				.reader_isPasswordProtected(mNativeReaderHandle));

	}

	public void finishAction() {

	}

	public boolean isBookLoaded() {

		return false;
	}

	/**
	 * Only the READY state counts as loaded; INITIALIZED or CACHING do not.
	 */
	public boolean isLoaded() {

		return mState == StateID.READY;
	}

	public void showPageNumbers(boolean value) {

		RMSDK_API.reader_showPageNumbers(mNativeReaderHandle, value);
	}

	/**
	 * The engine fills the array as xMin, xMax, yMin, yMax, and the box is written from it
	 * whatever the result. Only a SUCCESS return code gives true.
	 */
	public boolean getRangeBox(long locHand1, long locHand2, Types.BoxRect box) {

		double[] dreturn = new double[4];

		int err = RMSDK_API.reader_getRangeBox(mNativeReaderHandle, locHand1,
				locHand2, dreturn);

		box.xMin = dreturn[0];
		box.xMax = dreturn[1];
		box.yMin = dreturn[2];
		box.yMax = dreturn[3];

		return err == Types.RET_CODE.SUCCESS.getNumVal();
	}

	/**
	 * Reads selection highlight number index as two native location handles and wraps them in
	 * Location objects.
	 */
	public LocationRange getSelectedRange(int index) {

		RMSDKWrapperCallbackParam startHandle = new RMSDKWrapperCallbackParam();
		RMSDKWrapperCallbackParam endHandle = new RMSDKWrapperCallbackParam();
		RMSDK_API.reader_getHighlightRange(mNativeReaderHandle,
				HIGHLIGHT_TYPE.HT_SELECTION.getNumVal(), index, startHandle,
				endHandle);

		// Each Location wrapper is released after the LocationRange is built; callers such as
		// highlightCurrentSelection release the returned range themselves.
		Location startRange = Location
				.CreateFromNativeHandle(startHandle.longVal);
		Location endRange = Location.CreateFromNativeHandle(endHandle.longVal);

		LocationRange range = new LocationRange(startRange, endRange);

		// releasing both ranges
		startRange.release();
		endRange.release();

		return range;
	}

	/**
	 * Unlike getSelectedRange, this leaves the raw start and end handles in the caller's output
	 * parameters without wrapping or releasing them.
	 */
	public void getAnnotationRange(int index,
			RMSDKWrapperCallbackParam startRange,
			RMSDKWrapperCallbackParam endRange) {

		RMSDK_API.reader_getHighlightRange(mNativeReaderHandle,
				HIGHLIGHT_TYPE.HT_ANNOTATION.getNumVal(), index, startRange,
				endRange);

	}

	/**
	 * Return Location corresponding to supplied coordinates using rm hit-test
	 * functionality
	 *
	 * @param x
	 *            - x coordinate
	 * @param y
	 *            - y coordinate
	 * @param isSelectOnly
	 *            - true indicates search location of contiguous text false - no
	 *            constraint to use contiguous text
	 * @return Location of point
	 */
	Location hitTestForText(double x, double y, boolean isSelectOnly) {

		// HF_SELECT alone limits the hit to contiguous text; adding HF_FORCE drops that limit when
		// isSelectOnly is false.
		int flags = HIT_TEST_FLAGS.HF_SELECT.getNumVal();
		if (!isSelectOnly)
			flags |= HIT_TEST_FLAGS.HF_FORCE.getNumVal();
		return Location.CreateFromNativeHandle(RMSDK_API.reader_hitTest(
				mNativeReaderHandle, x, y, flags));
	}

	/**
	 * Update auto redraw state
	 *
	 * @param value
	 *            - true if redraw buffers should be drawn by rm-sdk false
	 *            client takes responsibility of drawing buffers into back bitmap
	 */
	public void setAutoRedrawState(boolean value) {

		RMSDK_API.reader_setAutoRedrawState(mNativeReaderHandle, value);
	}

	/**
	 * Returns auto redraw state,
	 *
	 * @return - true if redraw buffers should be drawn by rm-sdk false client
	 *         takes responsibility of drawing buffers into back bitmap
	 */
	public boolean getAutoRedrawState() {

		return RMSDK_API.reader_getAutoRedrawState(mNativeReaderHandle);
	}

	/**
	 * Return Text string for supplied LocationRange
	 *
	 * @param aRange
	 *            - LocationRange
	 * @return Text string for supplied LocationRange
	 */
	public String getRangeText(LocationRange aRange) {

		RMSDKWrapperCallbackParam text = new RMSDKWrapperCallbackParam();
		RMSDK_API.reader_getRangeText(mNativeReaderHandle, aRange
				.getStartLocation().getHandle(), aRange.getEndLocation()
				.getHandle(), text);

		return ((String) text.objectVal);
	}

	/**
	 * Returns location on screen for given x and y
	 *
	 * @return - native handle of the location at the given point
	 */
	public long getLocationByCoordinate(Point position) {

		// Always combines HF_SELECT and HF_FORCE and returns the raw native location handle rather
		// than a Location.
		return RMSDK_API.reader_hitTest(mNativeReaderHandle, position.x,
				position.y, HIT_TEST_FLAGS.HF_SELECT.getNumVal()
						| HIT_TEST_FLAGS.HF_FORCE.getNumVal());

	}

	/**
	 * Return selected text in the range
	 *
	 * @return Text string for selected range
	 */
	public String selectedText() {

		Log.d(TAG, "selectedText entry");
		String text = null;

		// Only the first selection highlight (index 0) is read; with no selection the method
		// returns null.
		int highLightCount = RMSDK_API.reader_getHighlightCount(
				mNativeReaderHandle, HIGHLIGHT_TYPE.HT_SELECTION.getNumVal());

		if (highLightCount > 0) {

			RMSDKWrapperCallbackParam start = new RMSDKWrapperCallbackParam();
			RMSDKWrapperCallbackParam end = new RMSDKWrapperCallbackParam();

			RMSDK_API.reader_getHighlightRange(mNativeReaderHandle,
					HIGHLIGHT_TYPE.HT_SELECTION.getNumVal(), 0, start, end);

			RMSDKWrapperCallbackParam selText = new RMSDKWrapperCallbackParam();
			RMSDK_API.reader_getRangeText(mNativeReaderHandle, start.longVal,
					end.longVal, selText);

			text = (String) selText.objectVal;

			if (text.length() < 0)
				text = null;
		}

		return text;
	}

	public int getAnnotationCount() {

		return RMSDK_API.reader_getHighlightCount(mNativeReaderHandle,
				HIGHLIGHT_TYPE.HT_ANNOTATION.getNumVal());
	}

	public void setHighlightTextColor(int highlightIndex, int color) {

		RMSDK_API.reader_setHighlightColor(mNativeReaderHandle,
				HIGHLIGHT_TYPE.HT_ANNOTATION.getNumVal(), highlightIndex, color);
	}

	public void setSelectedTextColor(int color) {

		// Recolors every current selection highlight, from index 0 up to the engine's count.
		int hCount = RMSDK_API.reader_getHighlightCount(mNativeReaderHandle,
				HIGHLIGHT_TYPE.HT_SELECTION.getNumVal());

		for (int i = 0; i < hCount; i++) {

			RMSDK_API.reader_setHighlightColor(mNativeReaderHandle,
					HIGHLIGHT_TYPE.HT_SELECTION.getNumVal(), i, color);
		}
	}

	public ReaderNavigation getNavigationController() {

		return mReaderNavigation;
	}

	public ReaderState getReaderState() {

		return mReaderState;
	}

	/**
	 * Only the highlight and selection colors are taken from the theme; annotations added after
	 * this use the new highlight color.
	 */
	public void setReadingTheme(CustomTheme aTheme) {

		mHighLightColor = aTheme.getColor(CustomTheme.KeysForTint.HIGHLIGHTCOLOR);
		mSelectionColor = aTheme.getColor(CustomTheme.KeysForTint.SELECTIONCOLOR);
	}

	public CustomTheme getTheme() {

		return null;
	}

	public void onLongPressDragged(Point position) {

	}

	/**
	 * Adds the annotation highlight first, then creates a bookmark from the range's text. It
	 * returns true only if that bookmark was made and stored with the note text, so the engine
	 * highlight can exist without a record entry. An invalid range shows an error toast and
	 * returns false.
	 */
	public boolean highlightSelectionWithEndpoints(LocationRange aRange,
			String noteText) {
		boolean status = false;
		if (aRange.isValid()) {

			addHighlight(HIGHLIGHT_TYPE.HT_ANNOTATION, aRange);
			BookmarkItem item = mBookmarkAdapter
					.createAnnotationWithRangeText(aRange);

			if (item != null) {
				item.setNoteText(noteText);
				getRecord().addBookmark(item);
				status = true;
			}
		} else {
			CharSequence text = mContext
					.getString(R.string.STRING_ADD_NOTE_ERROR);
			Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
		}

		return status;
	}

	/**
	 * Update the selection in rm-sdk layout engine
	 *
	 * @returns - selectionHandle of the annotation added
	 */
	public int highlightCurrentSelection() {
		// -1 is returned when no valid selection exists; otherwise it is the handle from
		// addHighlight, which is itself negative if the engine refused.
		int highhandle = -1;
		LocationRange range = getSelectedRange(0);
		if (range != null && range.isValid()) {
			// highlight current selection
			highhandle = addHighlight(HIGHLIGHT_TYPE.HT_ANNOTATION, range);
			// create a bookmarkItem
			BookmarkItem item = mBookmarkAdapter
					.createAnnotationWithRangeText(range);
			if (item != null) {
				getRecord().addBookmark(item);
			}
			// release the range which is not used
			range.release();
		} else {
			CharSequence text = mContext
					.getString(R.string.STRING_ADD_HIGHLIGHT_ERROR);
			Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
			// The range is released on both paths so the native locations it holds are freed.
			if (range != null)
				range.release();
		}
		return highhandle;

	}

	public void updateNote(BookmarkItem aBookmarkItem) {
		mRecord.updateBookmark(aBookmarkItem);
	}

	public int addHighlight(HIGHLIGHT_TYPE aType, LocationRange aRange) {

		// A negative handle means the engine did not add the highlight. Only annotation highlights
		// are recolored with mHighLightColor, and selection highlights keep the engine's color.
		int handle = RMSDK_API.reader_addHighlight(mNativeReaderHandle,
				aType.getNumVal(), aRange.getStartLocation().getHandle(),
				aRange.getEndLocation().getHandle());
		if (handle >= 0) {
			if (aType.getNumVal() == HIGHLIGHT_TYPE.HT_ANNOTATION.getNumVal()) {
				setHighlightTextColor(handle, mHighLightColor);
			}
		}

		return handle;
	}

	public void updateCurrentScreenAnnotations(ContentRange[] ranges) {
		RMSDK_API.reader_updateScreenAnnotations(mNativeReaderHandle, ranges);
	}

	/**
	 * Removes the bookmark from the record only; the engine highlight is removed separately
	 * through the handle-based overloads.
	 */
	public void removeHighlight(BookmarkItem item) {

		if (item != null) {
			getRecord().removeBookmark(item);
		}
	}

	public void removeAllHighlights(HIGHLIGHT_TYPE aType) {

		RMSDK_API.reader_removeAllHighlights(mNativeReaderHandle,
				aType.getNumVal());
	}

	public void removeHighlight(HIGHLIGHT_TYPE aType, int aHandle) {

		RMSDK_API.reader_removeHighlight(mNativeReaderHandle, aType.getNumVal(),
				aHandle);
	}

	public void removeCurrentSelection(int aHandle) {
		RMSDK_API.reader_removeHighlight(mNativeReaderHandle,HIGHLIGHT_TYPE.HT_SELECTION.getNumVal(), aHandle);
	}

	/**
	 * Passes true to the paint listener, while notifyRefreshedPaintBegin passes false for a
	 * repaint.
	 */
	public void notifyPaintBegin() {
		if (mPaintListener != null) {
			mPaintListener.onPaintBegin(true);
		}
	}

	public void notifyRefreshedPaintBegin() {
		if (mPaintListener != null) {
			mPaintListener.onPaintBegin(false);
		}
	}

	/**
	 * CLOSED is set first so setStateID sees it before the engine closes. Then the cache,
	 * navigation, bookmark adapter and record are closed, and the references are cleared.
	 * Afterwards the handle is 0 and mState is null, so the reader must not be reused.
	 */
	public void close() {
		setState(StateID.CLOSED);
		RMSDK_API.reader_close(mNativeReaderHandle);
		if(mCache!=null)
			mCache.close();
		mCache = null;
		if(mReaderNavigation!=null)
			mReaderNavigation.close();
		mReaderNavigation = null;
		if(mBookmarkAdapter!=null)
			mBookmarkAdapter.close();
		mBookmarkAdapter = null;
		if(mRecord!=null)
			mRecord.close();
		mContext = null;
		mNativeReaderHandle = 0;
		mRecord = null;
		mMediaOverlayControl = null;
		mPaintListener = null;
		mState = null;
		mStateFactory = null;
	}

	public void onResume() {

	}

	public void onPause() {

	}

	public void onClick(Point position) {

	}

	/**
	 * @param aLocation
	 * @return content iterator handle for the supplied location
	 */
	public long getContentIterator(Location aLocation) {

		// Returns a native iterator handle for the location; the location must not be null, since
		// its handle is read.
		return RMSDK_API.reader_getContentIterator(mNativeReaderHandle,
				aLocation.getHandle());
	}

	public int findText(String aSearchText, Location aStartLoc,
			Location aEndLoc, int aFlag, RMSDKWrapperCallbackParam aReturnVal,
			RMSDKWrapperCallbackParam aErrorMsg) {


		// Searches between two locations; results and any error message come back through the
		// output parameters and the return code.
		return RMSDK_API.reader_findText(mNativeReaderHandle,
				aStartLoc.getHandle(), aEndLoc.getHandle(), aFlag,
				aSearchText, aReturnVal, aErrorMsg);

	}

	public int findAllText(String aSearchText, Location aStartLoc,
			Location aEndLoc, int aFlag, RMSDKWrapperCallbackParam aReturnVal) {


		return RMSDK_API.reader_findAllText(mNativeReaderHandle,
				aStartLoc.getHandle(), aEndLoc.getHandle(), aFlag,
				aSearchText, aReturnVal);

	}

	/**
	 * This method and the others down to releaseSearchList take only a search list handle, not the
	 * reader handle; releaseSearchList hands the list back to the engine once the results have
	 * been read.
	 */
	public int getSearchListLength(long aListHandle) {


		return RMSDK_API.reader_getSearchListLength(aListHandle);

	}

	public long getSearchResultByIndex(long aListHandle, int aIndex) {


		return RMSDK_API.reader_getSearchResultByIndex(aListHandle, aIndex);
	}

	public String getSearchResultContext(long aListHandle) {


		return RMSDK_API.reader_getSearchResultContext(aListHandle);

	}

	public int getSearchResultMatchLength(long aListHandle) {


		return RMSDK_API.reader_getSearchResultMatchLength(aListHandle);

	}

	public int getSearchResultMatchIndex(long aListHandle) {


		return RMSDK_API.reader_getSearchResultMatchIndex(aListHandle);

	}

	public int getSearchResultPageNumber(long aListHandle) {


		return RMSDK_API.reader_getSearchResultPageNumber(aListHandle);

	}

	public int releaseSearchList(long aListHandle) {


		return RMSDK_API.reader_releaseSearchList(aListHandle);

	}

	/**
	 * Unlike the list methods, selecting a result needs the reader handle along with the iterator
	 * handle.
	 */
	public int selectSearchResult(long aIteratorHandle) {


		return RMSDK_API.reader_selectSearchResult(mNativeReaderHandle,
				aIteratorHandle);

	}

	/**
	 * These four return native location handles for the screen's first and last locations and the
	 * document's end and start.
	 */
	public long getScreenBeginning() {

		return RMSDK_API.reader_getScreenBeginning(mNativeReaderHandle);

	}

	public long getScreenEnd() {

		return RMSDK_API.reader_getScreenEnd(mNativeReaderHandle);

	}

	public long getDocEnd() {

		return RMSDK_API.reader_getDocEnd(mNativeReaderHandle);

	}

	public long getDocStart() {

		return RMSDK_API.reader_getDocStart(mNativeReaderHandle);

	}

	public boolean onLongPress(Point position) {
		return false;
	}

	public boolean onSelectionChanged(Point startPos, Point endPos) {
		return false;
	}

	public void setPixelLayout() {

	}

	public Bitmap getBitmap() {
		return null;
	}

	public Bitmap getOffscreenBitmap() {
		return null;
	}

	public MediaOverlayControl getMediaOverlay() {
		return null;
	}

	public OnPaintListener getPaintListener() {
		return null;
	}

	/**
	 * Gets displayed rendered view rectangle width and Height
	 * */
	public Rect getReaderRect() {
		return null;
	}

	/**
	 * Return 'true' if Font option is available
	 */
	public boolean hasFontOptions() {
		return true;
	}

	/**
	 * Return note text with the note prefix styled in bold
	 *
	 * @param text
	 * @return styled note text
	 */
	public SpannableStringBuilder formatNoteText(String text) {

		// Without a context the text is returned unstyled. text must not be null, because it is
		// wrapped and tested directly.
		SpannableStringBuilder spannable = new SpannableStringBuilder(text);
		if (mContext == null)
			return spannable;

		// When the text begins with the localized note prefix, only that prefix is made bold; for
		// a 5-character prefix the span covers indexes 0 to 5.
		if (text.startsWith(mContext
				.getString(R.string.STRING_NOTE_TEXT_PREFIX))) {
			StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
			spannable.setSpan(
					boldSpan,
					0,
					mContext.getString(R.string.STRING_NOTE_TEXT_PREFIX)
							.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		return spannable;
	}

	public void setPaintListener(OnPaintListener aListener) {
		mPaintListener = aListener;
	}

	public PageCache getCache() {
		return mCache;
	}

	/**
	 * Does nothing when no cache has been set or after close has cleared it.
	 */
	public void clearCache() {
		if (mCache != null) {
			mCache.clearCache();
		}
	}
}
