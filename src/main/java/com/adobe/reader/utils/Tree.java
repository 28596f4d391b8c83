/*
 * Holds data in nodes that each keep an ordered list of children, in the order they were added.
 * addNode() and addChild() both return the new node, so callers build deeper levels by calling
 * addChild() on what they got back.
 */
package com.adobe.reader.utils;

import java.util.ArrayList;

/**
 * A tree whose root carries no data; addNode() adds top-level nodes under it.
 */
public class Tree<T>
{
	public static class Node<T>
	{
		protected T mData;
		protected ArrayList<Node<T>> mChildren = new ArrayList<>();

		public Node(T data)
		{
			mData = data;
		}

		public T getData()
		{
			return mData;
		}

		/**
		 * Returns the live list, not a copy; it is protected, so only this package and subclasses
		 * read it.
		 */
		protected ArrayList<Node<T>> getChildren()
		{
			return mChildren;
		}

		public Node<T> addChild(T data)
		{
			Node<T> child = new Node<>(data);
			mChildren.add(child);
			return child;
		}
	}

	protected Node<T> mRoot = new Node<>(null);

	public Node<T> addNode(T data)
	{
		return mRoot.addChild(data);
	}

	public Node<T> getRoot()
	{
		return mRoot;
	}
}
