/*
 * A tree node for a navigation entry. Its title lives in the node's
 * TreeViewAdapter.TreeViewNodeInfo data, and its target location string is held separately. Type
 * numbers the navigation list kinds, and MAX (6) follows the six kinds.
 */
package com.adobe.reader.reader;

import com.adobe.reader.utils.Tree;
import com.adobe.reader.utils.TreeViewAdapter;

import java.util.ArrayList;

public class NavigationItem extends Tree.Node
{
	public static enum Type {
		TOC(0), PAGE_LIST(1), LANDMARKS(2), LOT(3), LOI(4), LOF(5), MAX(6);
		
		private int val = -1;
		Type(int val) { this.val = val; }
		
		public int getNumVal() { return val; } 
	}
	
	protected String mLocation;
	public String getLocation() { return mLocation; }
	public void setLocation(String loc) { mLocation = loc;}
	public void setTitle(String title) {
	    ((TreeViewAdapter.TreeViewNodeInfo)getData()).setTitle(title);;
	}
	
	public String getTitle() {
        return ((TreeViewAdapter.TreeViewNodeInfo)getData()).getTitle();
    }
	
	@Override
	protected ArrayList<Tree.Node> getChildren() {
	    return mChildren;
	}

	public NavigationItem()
	{
		// Starts with an empty title.
		super(new TreeViewAdapter.TreeViewNodeInfo(0,""));
	}
}
