package com.adobe.reader.reader.ui;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.adobe.reader.ReaderMainActivity;
import com.adobe.reader.reader.BookmarkItem;
import com.adobe.reader.reader.InputHandler;
import com.adobe.reader.reader.Location;
import com.adobe.reader.reader.ReaderBase;
import com.adobe.reader.reader.ReaderNavigation;
import com.adobe.reader.reader.ui.theme.ReadingModeManager;
import com.adobe.reader.rmsdk.RMSDKWrapperCallbackParam;
import com.adobe.reader.rmsdk.Types;
import com.adobe.reader.utils.Point;

import java.util.ArrayList;
import java.util.List;

import no.quarivik.ebok.R;

/**
 * The reader's view: the open book's page view with the navigation bar over its bottom. Its size
 * is the reader's viewport. Taps on the side strips and swipes turn pages, a tap elsewhere shows
 * or hides the bar, a long press selects a word and opens the highlight/note/copy/dictionary
 * action mode, and a tap on a highlight offers to edit its note or remove it. The hosting
 * ReaderMainActivity keeps the highlights and notes in the library and on the server.
 */
public class RMSDKPageLayout extends FrameLayout implements ReaderNavigation.OnPageChangeListener
{
	public interface LayoutSizeChangeListener
	{
		void viewportChanged(int width, int height);
	}

	private ReaderBase mReader;
	private View mContentView;
	private InputHandler mInputHandler;
	private PageNavigationController mPageNavigationController;
	private ActionMode mActionMode;

	public RMSDKPageLayout(Context context)
	{
		super(context);
	}

	public RMSDKPageLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Shows the reader's page view, in the reading mode manager's theme, and starts taking the
	 * user's gestures for it.
	 */
	public void setReader(ReaderBase reader, ReadingModeManager readingModeManager)
	{
		mReader = reader;
		mContentView = reader.getContentView();
		addView(mContentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mPageNavigationController = new PageNavigationController(this, reader, getContext(), readingModeManager.getTheme());
		mPageNavigationController.setReadingModeManager(readingModeManager);
		addView(mPageNavigationController.getNavigationBar(),
				new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		if (!reader.hasFontOptions())
			mPageNavigationController.disableFontOptions();

		mInputHandler = new InputHandler(getContext(), this);
		mInputHandler.attachToView(mContentView, new Rect(0, 0, getWidth(), getHeight()));
		reader.getReaderNavigation().registerForPageChange(this);

		if (getWidth() > 0 && getHeight() > 0)
			setViewport(getWidth(), getHeight());
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
	{
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		if (mReader != null && width > 0 && height > 0)
			setViewport(width, height);
	}

	/**
	 * The reader lays the book out for the new size and paints its page.
	 */
	private void setViewport(int width, int height)
	{
		mInputHandler.attachToView(mContentView, new Rect(0, 0, width, height));
		LayoutSizeChangeListener listener = mReader;
		listener.viewportChanged(width, height);
		mReader.paint();
	}

	/**
	 * Back closes a popup or the navigation bar first; true when it did.
	 */
	public boolean onBackPressed()
	{
		return mPageNavigationController != null && mPageNavigationController.onBackPressed();
	}

	/**
	 * Takes the book's views out; the reader itself is closed by its owner.
	 */
	public void close()
	{
		finishCurrentActionMode(false);
		if (mPageNavigationController != null)
		{
			mPageNavigationController.cleanUp();
			mPageNavigationController.close();
		}
		if (mInputHandler != null)
			mInputHandler.close();
		removeAllViews();
		mPageNavigationController = null;
		mInputHandler = null;
		mContentView = null;
		mReader = null;
	}

	// Gestures (from the InputHandler)

	public void prevPage(View contentView, MotionEvent event)
	{
		mPageNavigationController.startNavigation(this, event, () -> {
			if (mReader != null)
				mReader.getReaderNavigation().prevPage();
		});
	}

	public void nextPage(View contentView, MotionEvent event)
	{
		mPageNavigationController.startNavigation(this, event, () -> {
			if (mReader != null)
				mReader.getReaderNavigation().nextPage();
		});
	}

	public void onTap(View contentView, MotionEvent event)
	{
		mPageNavigationController.onTap(this, event);
	}

	public boolean onLongPressed(View contentView, MotionEvent event)
	{
		mPageNavigationController.dismiss();
		return mReader.onLongPress(new Point(event.getX(), event.getY()));
	}

	public void onLongPressDragged(View contentView, double x, double y)
	{
		mReader.onLongPressDragged(new Point(x, y));
	}

	public boolean onSelectionChanged(View contentView, Point selectionStart, Point selectionEnd)
	{
		return mReader.onSelectionChanged(selectionStart, selectionEnd);
	}

	/**
	 * Pinching a reflowed Readium book changes its font size; other pages zoom in their view.
	 */
	public boolean zoomInProgress(float zoom)
	{
		if (mReader.isReadiumBased() && !mReader.isFixedLayout())
		{
			mPageNavigationController.addFontProgress(zoom);
			return true;
		}
		return false;
	}

	public boolean zoomEnd(float zoom)
	{
		if (mReader.isReadiumBased() && !mReader.isFixedLayout())
		{
			mPageNavigationController.setFontSizeFromProgressBar();
			return true;
		}
		mReader.setZoomed(((IRMSDKContentView) mContentView).isZoomed());
		return true;
	}

	/**
	 * Starts the action mode of a text selection (its menu: highlight, copy).
	 */
	public ActionMode showHighlighAction(ReaderActionMode callback, boolean appendSelection)
	{
		callback.setPageLayout(this);
		finishCurrentActionMode(true);
		mActionMode = startActionMode(callback);
		return mActionMode;
	}

	/**
	 * Closes the action mode; without keepSelection the selection goes too.
	 */
	public void finishCurrentActionMode(boolean keepSelection)
	{
		ActionMode actionMode = mActionMode;
		mActionMode = null;
		if (actionMode != null)
			actionMode.finish();
		if (!keepSelection && mReader != null)
			mReader.finishAction();
	}

	/**
	 * Shows the highlight's text and note, and offers to edit the note or remove the highlight.
	 */
	public void onHighlightTouched(BookmarkItem highlight)
	{
		String message = highlight.getHighlightedText();
		if (highlight.getNoteText() != null && !highlight.getNoteText().isEmpty())
			message += "\n\n" + highlight.getNoteText();

		ReaderMainActivity activity = (ReaderMainActivity) getContext();
		new AlertDialog.Builder(getContext())
				.setMessage(message)
				.setPositiveButton(R.string.reader_layer_remove_highlight, (dialog, which) -> {
					activity.onHighlightRemoved(highlight);
					removeHighlight(mReader, highlight);
				})
				.setNeutralButton(R.string.edit_highlight, (dialog, which) -> activity.editNoteOfHighlight(highlight))
				.setNegativeButton(R.string.STRING_CANCEL, null)
				.show();
	}

	// Action mode items (from the ContextActionModeCallback)

	void highlightSelection()
	{
		BookmarkItem highlight = highlightSelectionAndGetIt();
		if (highlight != null)
			((ReaderMainActivity) getContext()).onHighlightAdded(highlight, false);
	}

	void highlightSelectionWithNote()
	{
		BookmarkItem highlight = highlightSelectionAndGetIt();
		if (highlight != null)
			((ReaderMainActivity) getContext()).onHighlightAdded(highlight, true);
	}

	/**
	 * The item the highlight of the selection added to the book's record; null when none was.
	 */
	private BookmarkItem highlightSelectionAndGetIt()
	{
		List<BookmarkItem> before = new ArrayList<>(mReader.getRecord().getBookmarks());
		mReader.highlightCurrentSelection();
		for (BookmarkItem item : mReader.getRecord().getBookmarks())
			if (!before.contains(item))
				return item;
		return null;
	}

	void lookUpSelection()
	{
		String text = mReader.selectedText();
		if (text != null && !text.trim().isEmpty())
			((ReaderMainActivity) getContext()).lookUpInDictionary(text.trim());
	}

	void copySelection()
	{
		String text = mReader.selectedText();
		if (text == null)
			return;
		ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
	}

	void onActionModeDestroyed()
	{
		mActionMode = null;
		if (mReader != null)
			mReader.finishAction();
	}

	/**
	 * Takes a bookmark or highlight out of the book's record, and a highlight also out of the
	 * page (the SDK's annotation with the same range).
	 */
	public static void removeHighlight(ReaderBase reader, BookmarkItem highlight)
	{
		for (int i = 0; highlight.isAnnotation() && i < reader.getAnnotationCount(); i++)
		{
			RMSDKWrapperCallbackParam start = new RMSDKWrapperCallbackParam();
			RMSDKWrapperCallbackParam end = new RMSDKWrapperCallbackParam();
			reader.getAnnotationRange(i, start, end);
			Location startLocation = Location.CreateFromNativeHandle(start.longVal);
			Location endLocation = Location.CreateFromNativeHandle(end.longVal);
			boolean isThisHighlight = startLocation.compare(highlight.getStartLocation()) == Location.COMPARISION_RESULT.SAME
					&& endLocation.compare(highlight.getEndLocation()) == Location.COMPARISION_RESULT.SAME;
			startLocation.release();
			endLocation.release();
			if (isThisHighlight)
			{
				reader.removeHighlight(Types.HIGHLIGHT_TYPE.HT_ANNOTATION, i);
				break;
			}
		}
		reader.removeHighlight(highlight);
	}

	// Page changes (from the reader's navigation, on the SDK's thread)

	@Override
	public void willNavigate()
	{
		post(() -> finishCurrentActionMode(true));
	}

	@Override
	public void pageRenderer(ReaderNavigation.PageInfo pageInfo)
	{
		post(() -> {
			if (mPageNavigationController != null)
				mPageNavigationController.updatePageInfo(pageInfo.mPageNumber);
		});
	}

	@Override
	public void pageNavigated(ReaderNavigation.PageInfo pageInfo)
	{
	}

	@Override
	public void pageNavigatedOrRefreshed(ReaderNavigation.PageInfo pageInfo)
	{
	}

	@Override
	public void totalPageCountReady(int pageCount)
	{
		post(() -> {
			if (mPageNavigationController != null)
				mPageNavigationController.setTotalPageCount(pageCount);
		});
	}
}
