/*
 * Builds a four-item menu for the current text selection and hands each choice to the page layout.
 * A chosen item runs its page layout action and then finishes the mode, which leads to
 * onDestroyActionMode and so to the layout's onActionModeDestroyed.
 */
package com.adobe.reader.reader.ui;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import no.quarivik.ebok.R;

/**
 * Action mode of a text selection in the reader: highlight it, highlight it with a note, copy it,
 * or look it up in the dictionary. Ending the action mode ends the selection.
 */
public abstract class ContextActionModeCallback implements ActionMode.Callback
{
	/**
	 * Item ids start at Menu.FIRST. The switch in onActionItemClicked matches on them.
	 */
	private static final int ITEM_HIGHLIGHT = Menu.FIRST;
	private static final int ITEM_COPY = Menu.FIRST + 1;
	private static final int ITEM_NOTE = Menu.FIRST + 2;
	private static final int ITEM_DICTIONARY = Menu.FIRST + 3;

	protected RMSDKPageLayout mRMSDKPageLayout;

	public ContextActionModeCallback(RMSDKPageLayout pageLayout)
	{
		mRMSDKPageLayout = pageLayout;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu)
	{
		// Items are added in the order highlight, note, copy, dictionary. This is not the order of
		// their ids.
		menu.add(Menu.NONE, ITEM_HIGHLIGHT, Menu.NONE, R.string.reader_layer_highlight);
		menu.add(Menu.NONE, ITEM_NOTE, Menu.NONE, R.string.note);
		menu.add(Menu.NONE, ITEM_COPY, Menu.NONE, R.string.reader_layer_copy);
		menu.add(Menu.NONE, ITEM_DICTIONARY, Menu.NONE, R.string.reader_layer_dictionary);
		return true;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item)
	{
		// With no page layout the click is not handled and the mode is left open.
		if (mRMSDKPageLayout == null)
			return false;

		switch (item.getItemId())
		{
			case ITEM_HIGHLIGHT:
				mRMSDKPageLayout.highlightSelection();
				break;
			case ITEM_NOTE:
				mRMSDKPageLayout.highlightSelectionWithNote();
				break;
			case ITEM_COPY:
				mRMSDKPageLayout.copySelection();
				break;
			case ITEM_DICTIONARY:
				mRMSDKPageLayout.lookUpSelection();
				break;
			default:
				return false;
		}
		// Finishing the mode ends the selection through onDestroyActionMode.
		mode.finish();
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode)
	{
		if (mRMSDKPageLayout != null)
			mRMSDKPageLayout.onActionModeDestroyed();
	}
}
