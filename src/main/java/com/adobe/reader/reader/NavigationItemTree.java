package com.adobe.reader.reader;

import com.adobe.reader.utils.Tree;

/**
 * A book's table of contents (or other navigation list) as a tree of NavigationItems.
 */
public class NavigationItemTree extends Tree<NavigationItem>
{
}
