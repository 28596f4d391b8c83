package com.adobe.reader.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.adobe.reader.ReaderApp;
import com.adobe.reader.ReaderMainActivity;
import com.adobe.reader.reader.BookmarkItem;
import com.adobe.reader.reader.ReaderBase;
import com.adobe.reader.reader.ui.RMSDKPageLayout;
import com.peldevo.reader.ReaderAnnotation;

import java.util.ArrayList;
import java.util.List;

import no.quarivik.ebok.BookDetailsActivity;
import no.quarivik.ebok.R;
import no.quarivik.ebok.util.LibraryDatabaseRoutines;

/**
 * The page bookmarks and highlights of the book being read, in book order, in the book's details.
 * Choosing one goes back to the reader there; a long press offers to remove it, or to edit a highlight's note.
 */
public class AdobeBookmarksViewFragment extends Fragment
{
	private LinearLayout mBookmarksView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Rows in a plain column: the details screen scrolls it.
		mBookmarksView = new LinearLayout(inflater.getContext());
		mBookmarksView.setOrientation(LinearLayout.VERTICAL);
		showBookmarks();
		return mBookmarksView;
	}

	private void showBookmarks()
	{
		mBookmarksView.removeAllViews();

		ReaderBase reader = NavigationItemsFragment.readerOfThisBook(getActivity(), ReaderApp.getReader());
		if (reader == null || reader.getRecord().getBookmarks().isEmpty())
		{
			mBookmarksView.addView(newRow(getString(reader == null ? R.string.reader_layer_no_book_open : R.string.reader_layer_no_bookmarks)));
			return;
		}

		for (BookmarkItem item : new ArrayList<>(reader.getRecord().getBookmarks()))
		{
			if (!item.hasValidLocations())
				continue;
			TextView row = newRow(textOf(item));
			row.setOnClickListener(v -> ((BookDetailsActivity) getActivity())
					.returnLocationAndFinish(item.getStartLocation().getBookmark()));
			row.setOnLongClickListener(v -> {
				new AlertDialog.Builder(getActivity())
						.setMessage(R.string.reader_layer_remove_bookmark)
						.setPositiveButton(R.string.reader_layer_remove, (dialog, which) -> {
							((ReaderMainActivity) reader.getContext()).onHighlightRemoved(item);
							RMSDKPageLayout.removeHighlight(reader, item);
							showBookmarks();
						})
						.setNeutralButton(item.isBookmark() ? null : getString(R.string.edit_highlight), (dialog, which) -> editNote(item))
						.setNegativeButton(R.string.STRING_CANCEL, null)
						.show();
				return true;
			});
			mBookmarksView.addView(row);
		}
	}

	/** Opens the details' note editor on the highlight's row in the library. */
	private void editNote(BookmarkItem item)
	{
		BookDetailsActivity details = (BookDetailsActivity) getActivity();
		List<ReaderAnnotation> rows = LibraryDatabaseRoutines.INSTANCE.getAnnotationsToUpload(details, item.getStartLocation().getBookmark(),
				item.getEndLocation().getBookmark(), String.valueOf(details.getBookRecord().getDbRowID()), false, null);
		if (!rows.isEmpty())
			details.showEditDialog(rows.get(0).getId(), rows.get(0).getAnnotationType(), null);
	}

	/**
	 * A bookmark shows its page and date, a highlight its text and note.
	 */
	private String textOf(BookmarkItem item)
	{
		String page = getString(R.string.reader_layer_bookmark_page, item.getPageNumber());
		if (item.isBookmark())
			return page + "\n" + item.getChapterTitle();

		String text = page + "\n" + item.getHighlightedText();
		if (item.getNoteText() != null && !item.getNoteText().isEmpty())
			text += "\n" + item.getNoteText();
		return text;
	}

	private TextView newRow(String text)
	{
		TextView row = new TextView(mBookmarksView.getContext());
		int padding = ReaderApp.convertToPixels(12);
		row.setPadding(padding, padding, padding, padding);
		row.setText(text);
		return row;
	}
}
