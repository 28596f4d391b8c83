package com.adobe.reader.utils;

/**
 * A point in reader (view pixel) coordinates. Coordinates are doubles so they go to the native
 * hit tests unchanged.
 */
public class Point
{
	public double x;
	public double y;

	public Point(double x, double y)
	{
		this.x = x;
		this.y = y;
	}

	public void set(double x, double y)
	{
		this.x = x;
		this.y = y;
	}

	public void set(Point other)
	{
		x = other.x;
		y = other.y;
	}

	public double distance(Point other)
	{
		return Math.hypot(other.x - x, other.y - y);
	}

	/**
	 * True when this point comes after (x, y) in reading order: lower on the page, or on the same
	 * line and further right.
	 */
	public boolean isGreater(int x, int y)
	{
		return this.y > y || (this.y == y && this.x > x);
	}
}
