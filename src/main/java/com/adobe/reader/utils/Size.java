package com.adobe.reader.utils;

/**
 * A width and height in pixels.
 */
public class Size
{
	public double mWidth;
	public double mHeight;

	public Size(double width, double height)
	{
		mWidth = width;
		mHeight = height;
	}
}
