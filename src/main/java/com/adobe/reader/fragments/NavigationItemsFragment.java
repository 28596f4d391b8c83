package com.adobe.reader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.adobe.reader.ReaderApp;
import com.adobe.reader.reader.NavigationItem;
import com.adobe.reader.reader.NavigationItemTree;
import com.adobe.reader.reader.ReaderBase;
import com.adobe.reader.utils.TreeViewAdapter;

import java.io.File;

import no.quarivik.ebok.BookDetailsActivity;
import no.quarivik.ebok.R;
import no.quarivik.ebok.bookshelves.BookRecord;

/**
 * The table of contents of the book being read, in the book's details. Choosing an entry goes
 * back to the reader at that place. A book that is not open has no contents to show.
 */
public class NavigationItemsFragment extends Fragment
{
	private LinearLayout mItemsView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Rows in a plain column: the details screen scrolls it.
		mItemsView = new LinearLayout(inflater.getContext());
		mItemsView.setOrientation(LinearLayout.VERTICAL);
		showItems();
		return mItemsView;
	}

	/**
	 * The contents are read again whenever the tab is shown.
	 */
	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
		if (!hidden && mItemsView != null)
			showItems();
	}

	private void showItems()
	{
		mItemsView.removeAllViews();

		ReaderBase reader = readerOfThisBook(getActivity(), ReaderApp.getReader());
		NavigationItemTree tree = (reader != null && reader.getReaderNavigation() != null)
				? reader.getReaderNavigation().navigationRootItem(NavigationItem.Type.TOC) : null;
		TreeViewAdapter<NavigationItem> adapter = new TreeViewAdapter<>(mItemsView.getContext(), tree);

		if (adapter.getCount() == 0)
		{
			TextView empty = new TextView(mItemsView.getContext());
			empty.setText(R.string.reader_layer_no_book_open);
			int padding = ReaderApp.convertToPixels(12);
			empty.setPadding(padding, padding, padding, padding);
			mItemsView.addView(empty);
			return;
		}

		for (int i = 0; i < adapter.getCount(); i++)
		{
			NavigationItem item = adapter.getItem(i);
			// The list's root entry, untitled and nowhere, is no row.
			if (item.getLocation() == null && (item.getTitle() == null || item.getTitle().isEmpty()))
				continue;
			View row = adapter.getView(i, null, mItemsView);
			if (item.getLocation() != null)
				row.setOnClickListener(v -> ((BookDetailsActivity) getActivity()).returnLocationAndFinish(item.getLocation()));
			mItemsView.addView(row);
		}
	}

	/**
	 * The reader, when it has the book of the details screen open; else null.
	 */
	static ReaderBase readerOfThisBook(android.app.Activity activity, ReaderBase reader)
	{
		if (!(activity instanceof BookDetailsActivity) || reader == null || reader.getRecord() == null)
			return null;
		BookRecord book = ((BookDetailsActivity) activity).getBookRecord();
		if (book == null)
			return null;
		String fileOfReader = new File(reader.getRecord().contentFilePath()).getName();
		return fileOfReader.equals(book.getFileName()) ? reader : null;
	}
}
