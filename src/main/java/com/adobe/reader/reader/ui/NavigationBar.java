/*
 * Builds the bottom bar's views in code and keeps the popups and search tied to the reader it was
 * given. The constructor creates every view, and setTheme colours them afterwards. The bar is
 * shown and hidden only by changing its visibility. Only one popup exists at a time, held in
 * mPopup, and each show method closes the old one first. While the search popup is up,
 * mSearchReader holds the search reader so that dismissPopup can detach it and stop it. The font
 * size is kept as the font seek bar's progress, counted from MIN_FONT_SIZE.
 */
package com.adobe.reader.reader.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.adobe.reader.ReaderMainActivity;
import com.adobe.reader.contentInfo.ContentRecord;
import com.adobe.reader.reader.BookmarkItem;
import com.adobe.reader.reader.ReaderBase;
import com.adobe.reader.reader.SearchReader;
import com.adobe.reader.reader.ui.theme.CustomTheme;
import com.adobe.reader.reader.ui.theme.ReadingModeManager;
import com.adobe.reader.rmsdk.RMSDK_API;

import java.util.List;

import no.quarivik.ebok.R;

/**
 * The reader's bar over the bottom of the page: the page number and a scrubber to move through
 * the book, and buttons for a page bookmark, the font options (font size, margins, reading mode)
 * and searching the book. Options and search open as popups above the bar.
 */
public class NavigationBar
{
	/**
	 * Font sizes run from 10 to 40, so font seek bar progress 0..30 stands for those sizes.
	 */
	private static final int MIN_FONT_SIZE = 10;
	private static final int MAX_FONT_SIZE = 40;
	/**
	 * Font size steps per unit of pinch reported by the page view.
	 */
	private static final int FONT_STEPS_PER_ZOOM = 4;

	private final RMSDKPageLayout mRMSDKPageLayout;
	private final ReaderBase mReader;
	private final Context mContext;
	private CustomTheme mTheme;
	private ReadingModeManager mReadingModeManager;

	private final LinearLayout mNavigationBar;
	private final TextView mPageInfo;
	private final SeekBar mReadingProgressBar;
	private final ImageButton mBookmarkButton;
	private final ImageButton mFontButton;
	private final ImageButton mSearchButton;
	private final SeekBar mFontProgressBar;
	/**
	 * The open popup, or null. It is cleared both by dismissPopup and by the popup's own dismiss
	 * listener.
	 */
	private PopupWindow mPopup;
	/**
	 * Non-null only while the search popup is shown. dismissPopup uses it to stop the search.
	 */
	private SearchReader<?> mSearchReader;

	public NavigationBar(RMSDKPageLayout pageLayout, ReaderBase reader, Context context, CustomTheme theme)
	{
		mRMSDKPageLayout = pageLayout;
		mReader = reader;
		mContext = context;
		mTheme = theme;

		mNavigationBar = new LinearLayout(context);
		mNavigationBar.setOrientation(LinearLayout.VERTICAL);
		mNavigationBar.setPadding(dp(8), dp(4), dp(8), dp(4));
		// The bar starts hidden. toggleNavigationBar shows it.
		mNavigationBar.setVisibility(View.GONE);
		// Touches on the bar stay on the bar.
		mNavigationBar.setClickable(true);

		mPageInfo = new TextView(context);
		mPageInfo.setGravity(Gravity.CENTER_HORIZONTAL);
		mNavigationBar.addView(mPageInfo);

		mReadingProgressBar = new SeekBar(context);
		mReadingProgressBar.setOnSeekBarChangeListener(new SeekBarStopListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				// Progress is a zero-based page position, because setMax gives the bar pageCount -
				// 1 as its maximum.
				mReader.getReaderNavigation().navigateToPagePosition(seekBar.getProgress(), 0);
			}
		});
		mNavigationBar.addView(mReadingProgressBar);

		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.setGravity(Gravity.CENTER);
		mBookmarkButton = addButton(buttons, R.string.reader_layer_bookmark, v -> toggleBookmarkOnCurrentPage());
		mFontButton = addButton(buttons, R.string.reader_layer_font_options, v -> showFontOptions());
		mSearchButton = addButton(buttons, R.string.reader_layer_search, v -> showSearch());
		mNavigationBar.addView(buttons);

		mFontProgressBar = new SeekBar(context);
		// A maximum of 30 makes MIN_FONT_SIZE + progress span exactly 10..40.
		mFontProgressBar.setMax(MAX_FONT_SIZE - MIN_FONT_SIZE);
		mFontProgressBar.setOnSeekBarChangeListener(new SeekBarStopListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				setFontSizeFromProgressBar();
			}
		});
		// The book opens in its record's font size; later the bar keeps the size chosen.
		if (reader.getRecord() != null)
			mFontProgressBar.setProgress(reader.getRecord().getFontSize() - MIN_FONT_SIZE);

		// Must run after the buttons exist, because it sets their icons and the bar's colours.
		setTheme(theme);
	}

	private ImageButton addButton(LinearLayout row, int description, View.OnClickListener listener)
	{
		ImageButton button = new ImageButton(mContext);
		button.setBackground(null);
		button.setContentDescription(mContext.getString(description));
		button.setOnClickListener(listener);
		// Zero width with weight 1 makes the buttons share the row equally.
		row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		return button;
	}

	private int dp(int value)
	{
		// Converts dp to pixels. At density 2.0, 8 dp gives 16 px.
		return Math.round(value * mContext.getResources().getDisplayMetrics().density);
	}

	public View getNavigationBar()
	{
		return mNavigationBar;
	}

	public boolean isVisible()
	{
		return mNavigationBar.getVisibility() == View.VISIBLE;
	}

	public void toggleNavigationBar()
	{
		if (isVisible())
		{
			dismissNavigationBar();
		}
		else
		{
			// Page info is refreshed before the bar appears, so it never shows a stale page.
			updatePageInfo();
			mNavigationBar.setVisibility(View.VISIBLE);
		}
	}

	public void dismissNavigationBar()
	{
		mNavigationBar.setVisibility(View.GONE);
	}

	public void dismissNavigationBarWithActionBar()
	{
		// The popup is closed too, since it is placed relative to the bar.
		dismissPopup();
		dismissNavigationBar();
	}

	public void dismissPopup()
	{
		if (mPopup != null)
		{
			mPopup.dismiss();
			mPopup = null;
		}
		if (mSearchReader != null)
		{
			// On the SDK's thread, after a running search is over.
			SearchReader<?> searchReader = mSearchReader;
			// Observers go first, so no later notification posts a refresh to the list of the
			// closed popup.
			searchReader.deleteObservers();
			RMSDK_API.getExecutor().execute(() -> searchReader.reset(SearchReader.NotificationType.SEARCH_STOPPED));
			// Cleared at once, so a second dismissPopup call does not queue another reset.
			mSearchReader = null;
		}
	}

	/**
	 * A popup closes first, then the bar; false when neither was showing.
	 */
	public boolean onBackPressed()
	{
		if (mPopup != null)
		{
			dismissPopup();
			return true;
		}
		if (isVisible())
		{
			dismissNavigationBar();
			return true;
		}
		return false;
	}

	public void cleanUpNavigationBar()
	{
		dismissPopup();
		// The bar is detached from its parent, if it has one.
		ViewGroup parent = (ViewGroup) mNavigationBar.getParent();
		if (parent != null)
			parent.removeView(mNavigationBar);
	}

	public ReadingModeManager.READING_MODES getReadingMode()
	{
		// Null until setReadingModeManager has been called.
		return (mReadingModeManager != null) ? mReadingModeManager.getReadingMode() : null;
	}

	public void setReadingModeManager(ReadingModeManager readingModeManager)
	{
		mReadingModeManager = readingModeManager;
	}

	public void disableFontOptions()
	{
		// Disabled and drawn at 40% opacity. Nothing here enables it again.
		mFontButton.setEnabled(false);
		mFontButton.setAlpha(0.4f);
	}

	/**
	 * "Page n of m" for the page shown.
	 */
	public void updatePageInfo()
	{
		int pageCount = mReader.getReaderNavigation().pageCount();
		// Positions are zero-based, so position 0 shows as page 1. Math.max keeps a negative
		// position from showing page 0 or less.
		int page = (int) mReader.getReaderNavigation().currentPagePosition() + 1;
		// With no page count yet, the text is left empty rather than showing "of 0".
		mPageInfo.setText(pageCount > 0 ? mContext.getString(R.string.reader_layer_page_info, Math.max(page, 1), pageCount) : "");
		updateBookmarkButton();
	}

	/**
	 * The bookmark button takes the theme's bookmark colour while the page shown has a bookmark.
	 */
	private void updateBookmarkButton()
	{
		ContentRecord record = mReader.getRecord();
		// Without a record or a loaded reader, the tint is always cleared.
		if (record != null && mReader.isLoaded() && mReader.getBookmarkAdapter().currentPageHasBookmark(record.getBookmarks()))
			mBookmarkButton.setColorFilter(mTheme.getColor(CustomTheme.KeysForTint.BOOKMARK));
		else
			mBookmarkButton.clearColorFilter();
	}

	public void updateReadingProgressBar(int currentPage)
	{
		mReadingProgressBar.setProgress(currentPage);
	}

	/**
	 * The scrubber runs over the book's pages.
	 */
	public void setMax(int pageCount)
	{
		// For 120 pages the maximum is 119, covering positions 0..119. With no pages the maximum
		// stays 0.
		mReadingProgressBar.setMax(Math.max(pageCount - 1, 0));
		updatePageInfo();
	}

	public void addFontProgress(float add)
	{
		// A pinch of 0.5 adds round(2.0) = 2 steps, and SeekBar keeps the result within 0..max.
		// The font only changes when setFontSizeFromProgressBar runs.
		mFontProgressBar.setProgress(mFontProgressBar.getProgress() + Math.round(add * FONT_STEPS_PER_ZOOM));
	}

	public void setFontSizeFromProgressBar()
	{
		// Progress 6 gives font size 16.
		mReader.setFontSize(MIN_FONT_SIZE + mFontProgressBar.getProgress());
	}

	public void setTheme(CustomTheme theme)
	{
		mTheme = theme;
		// A null theme is stored, but no view is restyled.
		if (theme == null)
			return;
		mNavigationBar.setBackgroundColor(theme.getColor(CustomTheme.KeysForTint.NAVIGATIONBAR));
		mPageInfo.setTextColor(theme.getColor(CustomTheme.KeysForTint.TEXTCOLOR));
		mBookmarkButton.setImageResource(theme.getImage(CustomTheme.KeysForImages.BOOKMARK_UNSEL));
		mFontButton.setImageResource(theme.getImage(CustomTheme.KeysForImages.FONT));
		mSearchButton.setImageResource(theme.getImage(CustomTheme.KeysForImages.SEARCH));
		updateBookmarkButton();
	}

	/**
	 * Removes the bookmarks of the page shown, or bookmarks it when it has none (in the library and
	 * on the server too).
	 */
	private void toggleBookmarkOnCurrentPage()
	{
		ContentRecord record = mReader.getRecord();
		if (record == null || !mReader.isLoaded())
			return;

		List<BookmarkItem> bookmarksOnPage = mReader.getBookmarkAdapter().getBookmarksOnCurrentPage(record.getBookmarks());
		// Only real bookmarks count. Other items on the page neither stop a new bookmark nor get
		// removed.
		bookmarksOnPage.removeIf(item -> !item.isBookmark());
		if (bookmarksOnPage.isEmpty())
		{
			// When no bookmark can be made on this page, nothing is added.
			BookmarkItem bookmark = mReader.getBookmarkAdapter().createBookmarkOnCurrentPage();
			if (bookmark != null)
			{
				// The record gets the bookmark first, then the activity is told.
				record.addBookmark(bookmark);
				((ReaderMainActivity) mContext).onHighlightAdded(bookmark, false);
			}
		}
		else
		{
			for (BookmarkItem bookmark : bookmarksOnPage)
			{
				((ReaderMainActivity) mContext).onHighlightRemoved(bookmark);
				// The activity is told before each bookmark leaves the record.
				record.removeBookmark(bookmark);
			}
		}
		// Recolours the button for the page's new bookmark state.
		updateBookmarkButton();
	}

	/**
	 * Font size, margins and reading mode.
	 */
	public void showFontOptions()
	{
		// Closes any open popup and search first, so only one popup is ever showing.
		dismissPopup();

		LinearLayout options = newPopupContent();
		addLabel(options, R.string.reader_layer_font_size);
		// The same font seek bar is reused in every options popup. It is taken out of the previous
		// popup's content because a view can have only one parent.
		if (mFontProgressBar.getParent() != null)
			((ViewGroup) mFontProgressBar.getParent()).removeView(mFontProgressBar);
		options.addView(mFontProgressBar);

		addLabel(options, R.string.reader_layer_margins);
		LinearLayout margins = new LinearLayout(mContext);
		addMarginButton(margins, CustomTheme.KeysForImages.MARGIN_SMALL, ContentRecord.MARGIN_SIZE.SMALL);
		addMarginButton(margins, CustomTheme.KeysForImages.MARGIN_MEDIUM, ContentRecord.MARGIN_SIZE.MEDIUM);
		addMarginButton(margins, CustomTheme.KeysForImages.MARGIN_LARGE, ContentRecord.MARGIN_SIZE.LARGE);
		options.addView(margins);

		addLabel(options, R.string.reader_layer_reading_mode);
		LinearLayout modes = new LinearLayout(mContext);
		addModeButton(modes, R.string.reader_layer_day, ReadingModeManager.READING_MODES.DayMode);
		addModeButton(modes, R.string.reader_layer_night, ReadingModeManager.READING_MODES.NightMode);
		addModeButton(modes, R.string.reader_layer_sepia, ReadingModeManager.READING_MODES.SepiaMode);
		options.addView(modes);

		// Not focusable, since nothing in it needs the keyboard.
		showPopup(options, false);
	}

	private void addMarginButton(LinearLayout row, CustomTheme.KeysForImages image, ContentRecord.MARGIN_SIZE marginSize)
	{
		ImageButton button = new ImageButton(mContext);
		button.setImageResource(mTheme.getImage(image));
		button.setBackground(null);
		// Margins apply at once and the popup stays open.
		button.setOnClickListener(v -> mReader.setMargins(marginSize));
		row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
	}

	private void addModeButton(LinearLayout row, int label, ReadingModeManager.READING_MODES mode)
	{
		Button button = new Button(mContext);
		button.setText(label);
		button.setOnClickListener(v -> {
			if (mReadingModeManager == null)
				return;
			mReadingModeManager.setReadingMode(mode);
			// The bar takes the new mode's theme. The popup is closed because it was built in the
			// old colours.
			setTheme(mReadingModeManager.getTheme());
			dismissPopup();
		});
		row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
	}

	/**
	 * A search field and the list of matches; choosing one goes to it.
	 */
	private void showSearch()
	{
		dismissPopup();

		LinearLayout content = newPopupContent();
		EditText query = new EditText(mContext);
		query.setHint(R.string.reader_layer_search_hint);
		query.setSingleLine(true);
		query.setInputType(InputType.TYPE_CLASS_TEXT);
		query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		content.addView(query);

		SearchReader<?> searchReader = mReader.getSearchHelper();
		ListView results = new ListView(mContext);
		results.setAdapter(searchReader.getSearchListAdapter());
		results.setOnItemClickListener((parent, view, position, id) -> {
			// Choosing a result closes the popup, which also stops the search, and the bar as
			// well.
			searchReader.loadSearchItemOnClick(position);
			dismissPopup();
			dismissNavigationBar();
		});
		// The result list has a fixed height of 240 dp, so the popup's height does not grow with
		// the matches.
		content.addView(results, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(240)));

		// Results come on the SDK's thread; the list is refreshed on the UI thread.
		searchReader.addObserver((observable, notification) ->
				results.post(searchReader.getSearchListAdapter()::notifyDataSetChanged));
		query.setOnEditorActionListener((view, actionId, event) -> {
			// Either the keyboard's search action or a hardware Enter key-down counts as a search.
			boolean isSearch = actionId == EditorInfo.IME_ACTION_SEARCH
					|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN);
			// An empty query starts nothing, though the key is still consumed.
			if (isSearch && view.getText().length() > 0)
				searchReader.find(view.getText().toString());
			return isSearch;
		});

		// Focusable, so the query field can take keyboard input.
		showPopup(content, true);
		// Stored only after showPopup. The dismissPopup call at the start of this method has
		// already dealt with any earlier search.
		mSearchReader = searchReader;
	}

	private LinearLayout newPopupContent()
	{
		LinearLayout content = new LinearLayout(mContext);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(dp(12), dp(8), dp(12), dp(8));
		content.setBackgroundColor(mTheme.getColor(CustomTheme.KeysForTint.BACKGROUNDCOLOR));
		return content;
	}

	private void addLabel(LinearLayout content, int text)
	{
		TextView label = new TextView(mContext);
		label.setText(text);
		label.setTextColor(mTheme.getColor(CustomTheme.KeysForTint.TEXTCOLOR));
		content.addView(label);
	}

	/**
	 * Above the bar, as wide as the page.
	 */
	private void showPopup(View content, boolean focusable)
	{
		// The popup is as wide as the page layout, with a height that fits its content.
		mPopup = new PopupWindow(content, mRMSDKPageLayout.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, focusable);
		mPopup.setBackgroundDrawable(new ColorDrawable(mTheme.getColor(CustomTheme.KeysForTint.BACKGROUNDCOLOR)));
		mPopup.setOutsideTouchable(true);
		mPopup.setOnDismissListener(() -> mPopup = null);
		// The content is measured up front, because its height is needed for the offset before the
		// popup is laid out.
		content.measure(View.MeasureSpec.makeMeasureSpec(mRMSDKPageLayout.getWidth(), View.MeasureSpec.AT_MOST),
				View.MeasureSpec.UNSPECIFIED);
		// showAsDropDown places the popup below the bar's bottom edge. Shifting it up by the bar's
		// height plus its own puts it just above the bar. For example, a 100 px bar and 300 px
		// content give an offset of -400.
		mPopup.showAsDropDown(mNavigationBar, 0, -(mNavigationBar.getHeight() + content.getMeasuredHeight()));
	}

	/**
	 * A seek bar listener that acts when the user lets go.
	 */
	private abstract static class SeekBarStopListener implements SeekBar.OnSeekBarChangeListener
	{
		/**
		 * Left empty, so progress changes while dragging trigger nothing. Subclasses act only in
		 * onStopTrackingTouch.
		 */
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
		}
	}
}
