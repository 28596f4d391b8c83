package com.adobe.reader.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows a Tree as a flat list, depth first, each row indented by its depth. getItem() gives the
 * node's data. A row's text is the title of the TreeViewNodeInfo the data carries (directly, or as
 * the data of a Tree.Node such as a NavigationItem).
 */
public class TreeViewAdapter<T> extends BaseAdapter
{
	private static final int INDENT_DP = 16;
	private static final int ROW_PADDING_DP = 12;

	/**
	 * Title of one tree entry. id is a caller's number for the entry.
	 */
	public static class TreeViewNodeInfo
	{
		private final int mId;
		private String mTitle;

		public TreeViewNodeInfo(int id, String title)
		{
			mId = id;
			mTitle = title;
		}

		public void setTitle(String title)
		{
			mTitle = title;
		}

		public String getTitle()
		{
			return mTitle;
		}
	}

	private final Context mContext;
	private final ArrayList<Tree.Node<T>> mRows = new ArrayList<>();
	private final ArrayList<Integer> mDepths = new ArrayList<>();

	public TreeViewAdapter(Context context, Tree<T> tree)
	{
		mContext = context;
		if (tree != null)
			addRows(tree.getRoot(), 0);
	}

	private void addRows(Tree.Node<T> parent, int depth)
	{
		for (Tree.Node<T> child : parent.getChildren())
		{
			mRows.add(child);
			mDepths.add(depth);
			addRows(child, depth + 1);
		}
	}

	@Override
	public int getCount()
	{
		return mRows.size();
	}

	@Override
	public T getItem(int position)
	{
		return mRows.get(position).getData();
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		TextView row = (convertView instanceof TextView) ? (TextView) convertView : new TextView(mContext);
		float density = mContext.getResources().getDisplayMetrics().density;
		int padding = Math.round(ROW_PADDING_DP * density);
		row.setPadding(padding + Math.round(INDENT_DP * density) * mDepths.get(position), padding, padding, padding);
		row.setText(titleOf(getItem(position)));
		return row;
	}

	private static String titleOf(Object item)
	{
		Object data = (item instanceof Tree.Node) ? ((Tree.Node<?>) item).getData() : item;
		if (data instanceof TreeViewNodeInfo)
			return ((TreeViewNodeInfo) data).getTitle();
		return data == null ? "" : data.toString();
	}
}
