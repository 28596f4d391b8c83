package com.adobe.reader.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.adobe.reader.rmsdk.Types;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

/**
 * Small helpers of the reader layer: native int results as booleans, page bitmaps packed for the
 * page cache, record type by file name, and the network check.
 */
public class Utils
{
	/**
	 * Native calls answer 0 for false and anything else for true.
	 */
	public static boolean toBool(int value)
	{
		return value != 0;
	}

	/**
	 * Packs a page bitmap losslessly (PNG). Null in gives null out.
	 */
	public static byte[] compress(Bitmap bitmap)
	{
		if (bitmap == null)
			return null;

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream.toByteArray();
	}

	/**
	 * Unpacks what compress() made. Null or empty in gives null out.
	 */
	public static Bitmap decompress(byte[] data)
	{
		if (data == null || data.length == 0)
			return null;

		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * The record type by the file's extension, in any case: .acsm, .pdf and .epub. Anything else,
	 * or no path, is UNKNOWN.
	 */
	public static Types.RECORD_TYPE getRecordType(String path)
	{
		if (path == null)
			return Types.RECORD_TYPE.UNKNOWN;

		String lowerCasePath = path.toLowerCase(Locale.ROOT);
		if (lowerCasePath.endsWith(".acsm"))
			return Types.RECORD_TYPE.ACSM;
		if (lowerCasePath.endsWith(".pdf"))
			return Types.RECORD_TYPE.PDF;
		if (lowerCasePath.endsWith(".epub"))
			return Types.RECORD_TYPE.EPUB;

		return Types.RECORD_TYPE.UNKNOWN;
	}

	/**
	 * True when the device has a connected network.
	 */
	public static boolean isNetworkAvailable(Context context)
	{
		if (context == null)
			return false;

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null)
			return false;

		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
}
