/*
 * Runs the reader activity end to end under Robolectric with native graphics. Each test starts a
 * local book service, logs in, lets the activity sync the feed and taps a book in the library. It
 * then turns pages, drags scrubbers, bookmarks, edits a highlight's note or changes reading mode
 * and layout, and checks the reader, the content provider's tables and the service. Helpers
 * synthesise touches, find views by text or description across windows, and read provider rows.
 * waitFor drains the SDK executor and the main looper before each check. The fields are shared
 * between the helpers and the @After method that tears the activity and service down.
 */
package com.adobe.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.adobe.reader.contentInfo.ContentRecord;
import com.adobe.reader.reader.BookmarkItem;
import com.adobe.reader.reader.Location;
import com.adobe.reader.reader.LocationRange;
import com.adobe.reader.reader.ReaderBookmarkAdapter;
import com.adobe.reader.reader.RMSDKReader;
import com.adobe.reader.reader.ReaderBase;
import com.adobe.reader.rmsdk.RMSDK_API;
import com.peldevo.provider.DLReaderDataCommon;

import java.io.File;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import bookservice.BookService;
import no.quarivik.ebok.ArkLeserApplication;
import no.quarivik.ebok.BookDetailsActivity;
import no.quarivik.ebok.R;
import no.quarivik.ebok.TestHost;
import no.quarivik.ebok.arkvennaccess.BookPosition;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Reading an e-book in ReaderMainActivity's reader view, on the reader SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadingTest
{
	/**
	 * The book's id as given to the server's position and annotation calls.
	 */
	private static final String HAVET = "5e1f0c2a-0000-4000-8000-000000000001";
	private BookService mService;
	private ActivityController<ReaderMainActivity> mController;
	private ReaderMainActivity mActivity;
	/**
	 * Set by openDetailsOfTheBookBeingRead and read by returnToTheReader, which must deliver the
	 * result for this same intent. The two must therefore be called in that order.
	 */
	private ShadowActivity.IntentForResult mDetailsRequest;

	@After
	public void closeTheBookAndStopService()
	{
		// The book is closed here, and its positions stored, so that none reaches another test.
		if (mController != null)
			mController.pause().stop().destroy();
		InTheReader.INSTANCE.positionsStored();
		if (mService != null)
			mService.stop();
	}

	private ArkLeserApplication app()
	{
		// The test's application object is the app's own ArkLeserApplication, which holds the
		// server access used for login, positions and annotations.
		return (ArkLeserApplication) RuntimeEnvironment.getApplication();
	}

	/** Ola's feed brings his e-books into the library; the one tapped opens in the reader view. */
	private ReaderBase openFromTheFeed(String title) throws Exception
	{
		// The sync must be over first, since tapBook can only find the row once the library lists
		// the book.
		startWithTheFeed(title);
		return tapBook(title);
	}

	private void startWithTheFeed(String title) throws Exception
	{
		// Set before the activity is built, so the app sees external storage as mounted from the
		// start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// getPort below gives the port the service actually uses, so the app's base URL matches
		// whatever start(0) bound.
		mService = BookService.start(0);
		TestHost.INSTANCE.pointAppAt("http://127.0.0.1:" + mService.getPort());
		// Login runs on the app's pool and get() blocks until it returns. A null token fails the
		// test here, before any UI exists.
		assertNotNull(ArkLeserApplication.cachedThreadPool.submit(
				() -> app().getServerAccess().loginAndGetActivationToken("ola@example.com", "hemmelig1", app())).get());
		// Set before the activity is built, so its first resume loads the feed.
		ReaderMainActivity.loadUserFeedOnResume = true;
		mController = Robolectric.buildActivity(ReaderMainActivity.class).setup();
		mActivity = mController.get();
		// The feed sync is over (its positions fetched and stored) before the book is opened.
		waitFor(() -> findText(mActivity.getWindow().getDecorView(), title) != null && bookFile(title).isFile()
				&& mActivity.isUpdateLastReadSucceeded() ? true : null);
	}

	/** Taps the book's row in the library and waits for its first page in the reader view. */
	private ReaderBase tapBook(String title) throws Exception
	{
		// findText only returns attached views, so this waits until the library actually shows the
		// row.
		View item = waitFor(() -> findText(mActivity.getWindow().getDecorView(), title));
		// The matched text sits inside the row. Climbing until the parent is the RecyclerView
		// yields the row itself, whose click opens the book.
		while (!(item.getParent() instanceof RecyclerView))
			item = (View) item.getParent();
		item.performClick();
		waitFor(() -> mActivity.isVisible(ReaderMainActivity.ViewType.READER_VIEW) ? true : null);
		// Read after the view switch, so this is the reader the tap just opened.
		return ReaderApp.getReader();
	}

	/**
	 * The factory opens the feed's EPUB in the bitmap reader with its first page's text; a tap on
	 * the right edge and swipes turn pages, the bar shows the page and its scrubber goes to the
	 * last one, the position reaches the database and the server, and the book opens there again.
	 */
	@Test
	public void pagesTurnByTapAndSwipeAndThePositionIsKept() throws Exception
	{
		ReaderBase reader = openFromTheFeed("Havet ved Lindesnes");
		// The factory must give the RMSDK reader for the feed's EPUB, not another ReaderBase.
		assertTrue(reader instanceof RMSDKReader);
		String text = pageText(reader);
		assertTrue(text, text.startsWith("Kapittel 1: Fyret") && text.contains("Fyret på Lindesnes har stått"));
		// Rendered text must show up as dark pixels in the page bitmap, not only as extracted
		// text.
		assertTrue(hasDarkPixels(reader.getBitmap()));

		View page = reader.getContentView();
		// A tap 5 px inside the right edge, with no movement, turns forward from page 0 to page 1.
		touch(page, page.getWidth() - 5, 200, page.getWidth() - 5, 200);
		waitFor(() -> reader.getReaderNavigation().currentPagePosition() == 1 ? true : null);
		// A left-to-right swipe from x 60 to 260 goes back to page 0. The reverse swipe below goes
		// forward again.
		touch(page, 60, 200, 260, 200);
		waitFor(() -> reader.getReaderNavigation().currentPagePosition() == 0 ? true : null);
		touch(page, 260, 200, 60, 200);
		waitFor(() -> reader.getReaderNavigation().currentPagePosition() == 1 ? true : null);

		// A tap at the horizontal centre shows the bar instead of turning a page.
		touch(page, page.getWidth() / 2f, 100, page.getWidth() / 2f, 100);
		int pageCount = reader.getReaderNavigation().pageCount();
		// The bar reads page 2 of pageCount, the one-based number of position 1.
		View pageInfo = waitFor(() -> findText(mActivity.getWindow().getDecorView(), mActivity.getString(R.string.reader_layer_page_info, 2, pageCount)));
		// The scrubber follows the page info in the same parent, and next() relies on that order.
		SeekBar scrubber = (SeekBar) next(pageInfo);
		// The scrubber's progress is the zero-based position, so page 2 gives 1.
		assertEquals(1, scrubber.getProgress());
		// Dragging from the middle to the right end sets the maximum, which goes to the last page,
		// pageCount − 1.
		touch(scrubber, scrubber.getWidth() / 2f, scrubber.getHeight() / 2f, scrubber.getWidth() - 1, scrubber.getHeight() / 2f);
		waitFor(() -> reader.getReaderNavigation().currentPagePosition() == pageCount - 1 ? true : null);

		// The last page's start mark, which both the server and the Books table must come to hold.
		String bookmark = reader.getReaderNavigation().pageStart().getBookmark();
		// Polls the server off the main thread until its mark equals the page's. The position is
		// returned so its page count can be checked.
		BookPosition onServer = waitFor(() -> {
			BookPosition position = offMain(() -> app().getServerAccess().getLastReadPosition(HAVET, app()));
			return position != null && position.getMark().equals(bookmark) ? position : null;
		});
		assertEquals(pageCount, onServer.getPageCount());
		// The book's Books row stores the same mark in location_last_read.
		assertEquals(bookmark, value("location_last_read", "dc_title=?", "Havet ved Lindesnes"));

		mActivity.onBackPressed(); // the bar goes first
		mActivity.onBackPressed();
		assertTrue(mActivity.isVisible(ReaderMainActivity.ViewType.LIBRARY_VIEW));
		// The reopened book starts at the stored last page. currentPagePosition is compared as a
		// floating value with delta 0, so the match must be exact.
		ReaderBase reopened = tapBook("Havet ved Lindesnes");
		waitFor(() -> reopened.isLoaded() ? true : null);
		assertEquals(pageCount - 1, reopened.getReaderNavigation().currentPagePosition(), 0);
	}

	/** A position read on another device, which a later feed sync brings, is where the book opens. */
	@Test
	public void bookOpensAtThePositionTheFeedSyncBrought() throws Exception
	{
		startWithTheFeed("Havet ved Lindesnes");
		// A mark at offset 0 of the second chapter, sent to the server as though read elsewhere.
		String mark = "chapter2#offset(0)";
		assertTrue(offMain(() -> app().getServerAccess().setLastReadPosition(HAVET,
				new BookPosition(HAVET, mark, 45, 3.0, 10, System.currentTimeMillis()), null, null, app())));
		// The flag is set again, and the pause/resume cycle runs a second feed sync, which must
		// bring the new mark into the Books table.
		ReaderMainActivity.loadUserFeedOnResume = true;
		mController.pause().resume();
		waitFor(() -> mark.equals(value("location_last_read", "dc_title=?", "Havet ved Lindesnes")) ? true : null);

		ReaderBase reader = tapBook("Havet ved Lindesnes");
		waitFor(() -> reader.isLoaded() ? true : null);
		// Opening at the synced mark shows the second chapter's heading first.
		assertTrue(pageText(reader).startsWith("Kapittel 2: Stormen"));
	}

	/** The contents in the book's details list the chapters; choosing one goes there in the reader. */
	@Test
	public void contentsEntryOpensItsChapter() throws Exception
	{
		ReaderBase reader = openFromTheFeed("Havet ved Lindesnes");
		BookDetailsActivity details = openDetailsOfTheBookBeingRead();
		// The contents button fills the TOC placeholder of the details activity.
		details.findViewById(R.id.bookDetails_tocButton).performClick();
		View contents = details.findViewById(R.id.tocFragmentPlaceHolder);
		assertNotNull(findText(contents, "Kapittel 1: Fyret"));
		// Choosing a chapter finishes the details with a result. returnToTheReader hands that
		// result to the reader, which must land on position 2, where the chapter starts.
		findText(contents, "Kapittel 2: Stormen").performClick();

		returnToTheReader(details);
		waitFor(() -> reader.getReaderNavigation().currentPagePosition() == 2 ? true : null);
		assertTrue(pageText(reader).startsWith("Kapittel 2: Stormen"));
	}

	/**
	 * The bar's bookmark button bookmarks the page shown, and shows so on that page only; the
	 * bookmark goes to the server and comes back from there to a fresh library; it is listed in the
	 * book's details and opens its page; the button takes it away again, also from the server.
	 */
	@Test
	public void pageBookmarkIsAddedKeptListedOpenedAndRemoved() throws Exception
	{
		ReaderBase reader = openFromTheFeed("Havet ved Lindesnes");
		View page = reader.getContentView();
		// Page 1 is used so the bookmark's row later reads page 2, and page 0 can show the button
		// unset.
		touch(page, page.getWidth() - 5, 200, page.getWidth() - 5, 200);
		waitFor(() -> reader.getReaderNavigation().currentPagePosition() == 1 ? true : null);
		touch(page, page.getWidth() / 2f, 100, page.getWidth() / 2f, 100);
		ImageButton button = bookmarkButton();
		assertTrue(button.isShown());
		// No colour filter means the page is not bookmarked; the click sets one.
		assertNull(button.getColorFilter());
		button.performClick();
		// The book's record holds exactly one bookmark after a single click.
		assertEquals(1, reader.getRecord().getBookmarks().size());
		assertNotNull(button.getColorFilter());
		waitFor(() -> bookmarkOnServer() ? true : null);

		// Closed, and opened again in a library that lost its bookmarks: the server has it.
		shadowOf(mActivity).clickMenuItem(R.id.reader_main_menu_close_book);
		// Deletes every bookmark row in the provider, so a bookmark found after reopening can only
		// have come from the server.
		app().getContentResolver().delete(DLReaderDataCommon.Bookmarks.getContentURI(app()), null, null);
		ReaderBase reopened = tapBook("Havet ved Lindesnes");
		waitFor(() -> reopened.getRecord().getBookmarks().size() == 1 ? true : null);
		View reopenedPage = reopened.getContentView();
		// Swiping back to page 0: the button there must have no filter, since the bookmark is on
		// page 1 only.
		touch(reopenedPage, 60, 200, 260, 200);
		waitFor(() -> reopened.getReaderNavigation().currentPagePosition() == 0 ? true : null);
		touch(reopenedPage, reopenedPage.getWidth() / 2f, 100, reopenedPage.getWidth() / 2f, 100);
		assertNull(bookmarkButton().getColorFilter());

		BookDetailsActivity details = openDetailsOfTheBookBeingRead();
		details.findViewById(R.id.bookDetails_bookmarksButton).performClick();
		// The bookmark's row starts with the label for page 2, the one-based number of position 1.
		View listed = findTextStartingWith(details.findViewById(R.id.bookmarksFragmentPlaceHolder), mActivity.getString(R.string.reader_layer_bookmark_page, 2));
		listed.performClick();
		returnToTheReader(details);
		// Both the page and the button's filter follow the result, so both are waited for.
		waitFor(() -> reopened.getReaderNavigation().currentPagePosition() == 1 && bookmarkButton().getColorFilter() != null ? true : null);

		assertTrue(bookmarkButton().isShown()); // the bar is still up
		bookmarkButton().performClick();
		// Removal clears the record at once; the server and the provider's bookmark rows follow,
		// hence the wait below.
		assertTrue(reopened.getRecord().getBookmarks().isEmpty());
		assertNull(bookmarkButton().getColorFilter());
		waitFor(() -> !bookmarkOnServer() && bookmarksInLibrary() == 0 ? true : null);
	}

	/**
	 * A highlight from the server gets its note edited in the Bookmarks tab of the book's details:
	 * the note is stored in the library, and once the details are left it is on the server and in
	 * the reader.
	 */
	@Test
	public void highlightsNoteIsEditedInTheDetailsBookmarks() throws Exception
	{
		openFromTheFeed("Havet ved Lindesnes");
		// The highlight's payload, with note, page number, start and end locations and text, as
		// JSON.
		JSONObject highlight = new JSONObject().put("dateModified", "1700000000000").put("notes", "Fyret").put("pageNumber", 0)
				.put("startLocation", "chapter1#offset(0)").put("endLocation", "chapter1#offset(8)").put("text", "Kapittel");
		// Posted straight to the server as a highlight annotation, its payload being the JSON
		// above in Base64.
		assertTrue(offMain(() -> app().getServerAccess().sendAnnotationForBook(new JSONObject().put("uid", "h1").put("bookId", HAVET)
				.put("type", "highlight").put("annotation", Base64.getEncoder().encodeToString(highlight.toString().getBytes())), app())));
		shadowOf(mActivity).clickMenuItem(R.id.reader_main_menu_close_book);
		ReaderBase reader = tapBook("Havet ved Lindesnes");
		// The reopened book's record must come to hold the highlight as its one bookmark.
		waitFor(() -> reader.getRecord().getBookmarks().size() == 1 ? true : null);

		BookDetailsActivity details = openDetailsOfTheBookBeingRead();
		details.findViewById(R.id.bookDetails_bookmarksButton).performClick();
		// The highlight's row reads page 1, one more than its pageNumber 0. A long click brings up
		// the dialog used next.
		findTextStartingWith(details.findViewById(R.id.bookmarksFragmentPlaceHolder), mActivity.getString(R.string.reader_layer_bookmark_page, 1)).performLongClick();
		// The dialog's neutral button is the one that opens the note editor.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Waits until the editor fragment's view exists and its note field shows the note the
		// server sent.
		EditText note = waitFor(() -> {
			Fragment editor = details.getSupportFragmentManager().findFragmentByTag("fragment_editbookmark");
			EditText text = editor == null || editor.getView() == null ? null : editor.getView().findViewById(R.id.txt_highlight_note_text);
			return text != null && text.getText().toString().equals("Fyret") ? text : null;
		});
		note.setText("Fyret lyser");
		// The save button is searched from the note's root view, as it is not inside the EditText.
		note.getRootView().findViewById(R.id.save_btn).performClick();
		// Saving writes the note to the provider at once, before the details are left.
		assertEquals("Fyret lyser", noteInLibrary());

		// Back finishes the details, and its result then reaches the reader.
		details.onBackPressed();
		returnToTheReader(details);
		assertEquals("Fyret lyser", reader.getRecord().getBookmarks().get(0).getNoteText());
		// Decodes each of the server's annotations for this book and looks for the new note in its
		// JSON.
		waitFor(() -> mService.annotationsOf("ola@example.com", HAVET).stream().anyMatch(annotation -> new String(
				Base64.getDecoder().decode(annotation.optString("annotation"))).contains("\"notes\":\"Fyret lyser\"")) ? true : null);
	}

	private String noteInLibrary()
	{
		// Reads the note column of the first bookmark row, or null when there is none. The test
		// above stores just one.
		try (Cursor cursor = app().getContentResolver().query(DLReaderDataCommon.Bookmarks.getContentURI(app()), new String[]{"note"},
				null, null, null))
		{
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
	}

	private ImageButton bookmarkButton()
	{
		// The button has no text, so it is found by its content description.
		return findByDescription(mActivity.getWindow().getDecorView(), mActivity.getString(R.string.reader_layer_bookmark));
	}

	private int bookmarksInLibrary()
	{
		// Counts only rows of the BOOKMARK type, so highlights are left out.
		try (Cursor cursor = app().getContentResolver().query(DLReaderDataCommon.Bookmarks.getContentURI(app()), null,
				"bookmark_type=?", new String[]{DLReaderDataCommon.BookmarkType.BOOKMARK}, null))
		{
			return cursor.getCount();
		}
	}

	private boolean bookmarkOnServer()
	{
		// True once the server holds, for this account and book, an annotation of type bookmark
		// that carries a payload.
		return mService.annotationsOf("ola@example.com", HAVET).stream()
				.anyMatch(annotation -> annotation.optString("type").equals("bookmark") && annotation.has("annotation"));
	}

	/**
	 * Locations order as the pages do and come back from their bookmark strings; a bookmark is on
	 * the page from its start up to the next page's start.
	 */
	@Test
	public void locationsOrderByPageAndBookmarksAreOnThePageTheyStartOn() throws Exception
	{
		ReaderBase reader = openFromTheFeed("Havet ved Lindesnes");
		String first = reader.getReaderNavigation().pageStart().getBookmark();
		reader.getReaderNavigation().nextPage();
		waitFor(() -> reader.getReaderNavigation().currentPagePosition() == 1 ? true : null);
		String second = reader.getReaderNavigation().pageStart().getBookmark();
		// Page 1's end. The last assertion shows that a bookmark placed there is not on page 1.
		String third = reader.getReaderNavigation().pageEnd().getBookmark();

		Location start = Location.CreateFromBookmarkString(first);
		Location next = Location.CreateFromBookmarkString(second);
		// ASCEND means the receiver lies before the argument; DESCEND is the reverse.
		assertEquals(Location.COMPARISION_RESULT.ASCEND, start.compare(next));
		assertEquals(Location.COMPARISION_RESULT.DESCEND, next.compare(start));
		Location copy = next.createCopy();
		assertEquals(Location.COMPARISION_RESULT.SAME, copy.compare(next));
		assertEquals(second, copy.getBookmark());
		// The copy keeps the page position of page 1.
		assertEquals(1.0, copy.getPagePosition(), 0);

		ReaderBookmarkAdapter bookmarks = reader.getBookmarkAdapter();
		// Checked against the current page 1: a bookmark at its start is on it, while one at page
		// 0's start or at page 1's end is not.
		assertTrue(bookmarks.bookmarkIsOnCurrentPage(BookmarkItem.CreateWithCurrentDate(next)));
		assertFalse(bookmarks.bookmarkIsOnCurrentPage(BookmarkItem.CreateWithCurrentDate(start)));
		assertFalse(bookmarks.bookmarkIsOnCurrentPage(BookmarkItem.CreateWithCurrentDate(Location.CreateFromBookmarkString(third))));
	}

	/**
	 * Night, sepia and day recolour the page and are kept; a larger font and larger margins lay
	 * the book out on more pages.
	 */
	@Test
	public void readingModesRecolourThePageAndFontSizeAndMarginsRelayIt() throws Exception
	{
		ReaderBase reader = openFromTheFeed("Havet ved Lindesnes");
		View page = reader.getContentView();
		// The top-left corner lies in the page's margin, white in day mode.
		assertEquals(Color.WHITE, cornerOf(page));

		findText(fontOptions(page), mActivity.getString(R.string.reader_layer_night)).performClick();
		waitFor(() -> cornerOf(page) == Color.BLACK ? true : null);
		// The shared app states keep the mode: as these asserts show, 1 for night, 2 for sepia and
		// 0 for day.
		assertEquals(1, AppStates.sharedAppStates().getReadingMode());
		findText(fontOptions(page), mActivity.getString(R.string.reader_layer_sepia)).performClick();
		// Sepia is checked only as a corner whose red exceeds its blue, not as an exact colour.
		waitFor(() -> Color.red(cornerOf(page)) > Color.blue(cornerOf(page)) ? true : null);
		assertEquals(2, AppStates.sharedAppStates().getReadingMode());
		findText(fontOptions(page), mActivity.getString(R.string.reader_layer_day)).performClick();
		waitFor(() -> cornerOf(page) == Color.WHITE ? true : null);
		assertEquals(0, AppStates.sharedAppStates().getReadingMode());

		int pages = reader.getReaderNavigation().pageCount();
		View options = fontOptions(page);
		SeekBar fontSize = (SeekBar) next(findText(options, mActivity.getString(R.string.reader_layer_font_size)));
		// Dragging to the right end sets the font size to the scrubber's maximum, asserted below.
		touch(fontSize, fontSize.getWidth() / 2f, fontSize.getHeight() / 2f, fontSize.getWidth() - 1, fontSize.getHeight() / 2f);
		// Returns the new page count once it exceeds the old one, as the baseline for the margin
		// step.
		int pagesInLargerFont = waitFor(() -> reader.getReaderNavigation().pageCount() > pages ? reader.getReaderNavigation().pageCount() : null);
		// The options are opened again after the relayout before the margin is chosen.
		options = fontOptions(page);
		assertEquals(fontSize.getMax(), fontSize.getProgress());
		ViewGroup margins = (ViewGroup) next(findText(options, mActivity.getString(R.string.reader_layer_margins)));
		// The margin group's third child lays out on still more pages; the next test reads that
		// choice back as LARGE.
		margins.getChildAt(2).performClick();
		waitFor(() -> reader.getReaderNavigation().pageCount() > pagesInLargerFont ? true : null);
	}

	/** A book closed in font size 23 and large margins opens again in them, on as many pages. */
	@Test
	public void fontSizeAndMarginsAreKeptWhenTheBookIsOpenedAgain() throws Exception
	{
		ReaderBase reader = openFromTheFeed("Havet ved Lindesnes");
		int pages = reader.getReaderNavigation().pageCount();
		View options = fontOptions(reader.getContentView());
		SeekBar fontSize = (SeekBar) next(findText(options, mActivity.getString(R.string.reader_layer_font_size)));
		// The track x for size 23 is the left padding plus the track width between paddings times
		// 13/30. For example, a 330 px view with 15 px paddings gives 15 + 300 × 13 / 30 = 145.
		float at23 = fontSize.getPaddingLeft() + (fontSize.getWidth() - fontSize.getPaddingLeft() - fontSize.getPaddingRight()) * (23 - 10) / 30f;
		touch(fontSize, fontSize.getWidth() / 2f, fontSize.getHeight() / 2f, at23, fontSize.getHeight() / 2f);
		int pagesInFont23 = waitFor(() -> reader.getReaderNavigation().pageCount() > pages ? reader.getReaderNavigation().pageCount() : null);
		((ViewGroup) next(findText(options, mActivity.getString(R.string.reader_layer_margins)))).getChildAt(2).performClick();
		// The count with both changes, which the reopened book must match.
		int pagesClosed = waitFor(() -> reader.getReaderNavigation().pageCount() > pagesInFont23 ? reader.getReaderNavigation().pageCount() : null);

		shadowOf(mActivity).clickMenuItem(R.id.reader_main_menu_close_book);
		ReaderBase reopened = tapBook("Havet ved Lindesnes");
		waitFor(() -> reopened.isLoaded() ? true : null);
		assertEquals(pagesClosed, reopened.getReaderNavigation().pageCount());
		SeekBar reopenedFontSize = (SeekBar) next(findText(fontOptions(reopened.getContentView()), mActivity.getString(R.string.reader_layer_font_size)));
		// Progress is the font size minus 10, so size 23 reads as 13.
		assertEquals(23 - 10, reopenedFontSize.getProgress());
		assertEquals(ContentRecord.MARGIN_SIZE.LARGE, reopened.getRecord().getMarginSize());
	}

	/** Shows the bar, and over it the font options; their content. */
	private View fontOptions(View page) throws Exception
	{
		// A centre tap shows the bar, whose font options button is then clicked.
		touch(page, page.getWidth() / 2f, 100, page.getWidth() / 2f, 100);
		findByDescription(mActivity.getWindow().getDecorView(), mActivity.getString(R.string.reader_layer_font_options)).performClick();
		// The options open in a window of their own, so each root view is searched for the
		// reading-mode label and the matching root is returned.
		return waitFor(() -> {
			WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
			for (String name : windows.getViewRootNames())
				if (findText(windows.getRootView(name), mActivity.getString(R.string.reader_layer_reading_mode)) != null)
					return windows.getRootView(name);
			return null;
		});
	}

	/** The view after this one in its parent. */
	private static View next(View view)
	{
		ViewGroup parent = (ViewGroup) view.getParent();
		// The view must have a ViewGroup parent and a sibling after it.
		return parent.getChildAt(parent.indexOfChild(view) + 1);
	}

	/** The colour the page view shows at its top left corner (the page's margin). */
	private static int cornerOf(View page)
	{
		// Draws the view into an ARGB bitmap of its own size. Pixel (3, 3) stays just off the
		// edge.
		Bitmap shown = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
		page.draw(new Canvas(shown));
		return shown.getPixel(3, 3);
	}

	/** The reader's menu opens the details of the book being read. */
	private BookDetailsActivity openDetailsOfTheBookBeingRead()
	{
		shadowOf(mActivity).clickMenuItem(R.id.reader_main_menu_book_contents);
		mDetailsRequest = shadowOf(mActivity).getNextStartedActivityForResult();
		return Robolectric.buildActivity(BookDetailsActivity.class, mDetailsRequest.intent).setup().get();
	}

	/** The details screen finished: its result goes back to the reader. */
	private void returnToTheReader(BookDetailsActivity details)
	{
		assertTrue(details.isFinishing());
		shadowOf(mActivity).receiveResult(mDetailsRequest.intent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
	}

	/** A finger put down at (x1, y1) and lifted at (x2, y2) 60 ms later; a tap is confirmed after the double-tap time. */
	private static void touch(View view, float x1, float y1, float x2, float y2)
	{
		// Every event shares the down time. The later three are 20 ms apart, so the lift comes 60
		// ms after the press.
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
		// The two moves and the lift sit at one, two and three thirds of the way. For x from 60 to
		// 260 that gives about 126.7, 193.3 and 260.
		for (int i = 1; i <= 3; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, i < 3 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP,
					x1 + (x2 - x1) * i / 3, y1 + (y2 - y1) * i / 3, 0));
		// Runs 400 ms of main-looper time, past the double-tap wait, so a delayed tap acts before
		// the caller checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	private static boolean hasDarkPixels(android.graphics.Bitmap page)
	{
		// Samples every second pixel in each direction; a red channel below 100 counts as dark.
		for (int y = 0; y < page.getHeight(); y += 2)
			for (int x = 0; x < page.getWidth(); x += 2)
				if (android.graphics.Color.red(page.getPixel(x, y)) < 100)
					return true;
		return false;
	}

	private static <T> T offMain(java.util.concurrent.Callable<T> work)
	{
		try
		{
			// Blocks for the callable's result on the app's pool. Because Callable may throw,
			// lambdas that call JSON or server methods need no try here.
			return ArkLeserApplication.cachedThreadPool.submit(work).get();
		}
		catch (Exception e)
		{
			// Any failure, including the callable's own, fails the test as an AssertionError.
			throw new AssertionError(e);
		}
	}

	private String pageText(ReaderBase reader)
	{
		// The text between the current page's start and end locations.
		return reader.getRangeText(new LocationRange(reader.getReaderNavigation().pageStart(), reader.getReaderNavigation().pageEnd()));
	}

	private File bookFile(String title)
	{
		String name = value("file_name", "dc_title=?", title);
		// File's constructor throws on a null child, so a missing row uses the name "-" instead,
		// and the caller's wait just goes on.
		return new File(ReaderApp.getDocumentsDirectory(), name == null ? "-" : name);
	}

	private String value(String column, String where, String arg)
	{
		Application context = RuntimeEnvironment.getApplication();
		try (Cursor cursor = context.getContentResolver().query(DLReaderDataCommon.Books.getContentURI(context),
				new String[]{column}, where, new String[]{arg}, null))
		{
			// Null when there is no cursor or no matching row; otherwise the first row's column.
			return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
		}
	}

	/** Lets the SDK's thread and the main looper run until what gives non-null. */
	private static <T> T waitFor(Supplier<T> what) throws Exception
	{
		// At most 300 rounds, each sleeping 30 ms after a failed check, so a wait gives up after
		// at least 9 s of sleep plus the time spent waiting for the SDK.
		for (int i = 0; i < 300; i++)
		{
			CountDownLatch sdkIdle = new CountDownLatch(1);
			// The latch falls once the SDK executor has run this task. await's result is ignored,
			// so a busy executor only costs up to 5 s per round.
			RMSDK_API.getExecutor().execute(sdkIdle::countDown);
			sdkIdle.await(5, TimeUnit.SECONDS);
			// Then the main looper runs what the SDK work posted back to it.
			shadowOf(Looper.getMainLooper()).idle();
			T value = what.get();
			if (value != null)
				return value;
			Thread.sleep(30);
		}
		throw new AssertionError("timed out");
	}

	private static View findTextStartingWith(View view, String text)
	{
		return InTheReader.INSTANCE.findView(view, found -> found instanceof TextView && ((TextView) found).getText().toString().startsWith(text));
	}

	private static ImageButton findByDescription(View view, String description)
	{
		// Matches image buttons whose content description equals the given text.
		return (ImageButton) InTheReader.INSTANCE.findView(view, found -> found instanceof ImageButton && description.contentEquals(found.getContentDescription()));
	}

	private static TextView findText(View view, String text)
	{
		// Only attached views match, so text left in detached views is not found.
		return (TextView) InTheReader.INSTANCE.findView(view, found -> found instanceof TextView && found.isAttachedToWindow()
				&& ((TextView) found).getText().toString().equals(text));
	}
}
