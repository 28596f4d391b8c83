package com.adobe.reader.utils;

/**
 * A 2D affine transform as the native reader takes it: x' = a*x + c*y + e, y' = b*x + d*y + f.
 * A new matrix is the identity.
 */
public class Matrix
{
	public double a = 1;
	public double b = 0;
	public double c = 0;
	public double d = 1;
	public double e = 0;
	public double f = 0;
}
