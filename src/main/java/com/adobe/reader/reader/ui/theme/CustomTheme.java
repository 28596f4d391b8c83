/*
 * Base for reader colour themes. Subclasses fill mAssetMap with drawable ids and mColorMap with
 * hex strings in initImages and initColors, keyed by the enum constant names. Each getter re-runs
 * the matching init method before its lookup, so the maps are filled on first use. The base class
 * adds no entries, and its applyFilter and setBookBgColor leave things unchanged.
 */
package com.adobe.reader.reader.ui.theme;

import android.graphics.Bitmap;

import com.adobe.reader.reader.ReaderBase;

import java.util.HashMap;

public class CustomTheme
{
	public enum KeysForTint
	{
		MEDIA,
		ALARM,
		BOOKMARK,
		BRIGHTNESS,
		FONT,
		MENU,
		SEARCH,
		SEEKBAR_PROGRESS,
	    SEEKBAR_BACKGROUND,
	    NAVIGATIONBAR,
	    POPUPS,
		MODECOLOR,
		TEXTCOLOR,
		FOREGROUNDCOLOR,
		BACKGROUNDCOLOR,
		SELECTIONCOLOR,
		HIGHLIGHTCOLOR,
	}

	public enum KeysForImages
	{
		BOOKMARK_UNSEL,
		BRIGHTNESS_DOWN,
		BRIGHTNESS_UP,
		FONT,
		FONT_UP,
		FONT_DOWN,
		MENU,
		SEARCH,
		THUMB,
		MARGIN_SMALL,
		MARGIN_MEDIUM,
		MARGIN_LARGE,
		TEXT,
		MEDIAOVERLAY,
		THEME,
		
	}

	static protected class Color
	{
		private Integer m_alpha;
		private Integer m_red;
		private Integer m_green;
		private Integer m_blue;

		/**
		 * a is a fraction of full opacity, scaled to 0-255 and truncated, so 0.5 gives 127.
		 */
		Color(Integer r, Integer g, Integer b, float a)
		{
			m_alpha = (int)(255.0f * a);
			m_red = r;
			m_green = g;
			m_blue = b;
		}

		Color(Integer r, Integer g, Integer b)
		{
			m_alpha = 255;
			m_red = r;
			m_green = g;
			m_blue = b;
		}

	}

	/**
	 * Parses hex digits, with or without a "0x" prefix. Eight digits overflow into the sign bit and
	 * give the ARGB int: "ff000000" gives 0xFF000000 (-16777216). Six digits are opaque: "ffffff"
	 * gives 0xFFFFFFFF. A character outside 0-9A-F adds -1.
	 */
	static public int getColor(String hexcolor)
	{
		hexcolor = hexcolor.toUpperCase().replace("0X", "");
		final String str = "0123456789ABCDEF";
		int result = 0;
		for (int i=0; i<hexcolor.length(); ++i) {
			result = result * 16;
			result += str.indexOf(hexcolor.charAt(i));
		}
		return (hexcolor.length() == 6) ? (result | 0xFF000000) : result;
	}

	protected HashMap<String, Integer> mAssetMap = new HashMap<String, Integer>();
	protected HashMap<String, String> mColorMap = new HashMap<String, String>();

	/**
	 * A key the subclass did not put yields null, and unboxing that null to int throws
	 * NullPointerException.
	 */
	public int getImage(KeysForImages key)
	{
		initImages();
		return mAssetMap.get(key.toString());
	}

	/**
	 * The stored hex string goes through getColor(String), and a key with no entry passes null
	 * there and throws.
	 */
	public int getColor(KeysForTint key)
	{
		initColors();
		return getColor(mColorMap.get(key.toString()));
	}

	/**
	 * Returns the stored string without parsing it, or null for a key with no entry.
	 */
	public String getColorInHex(KeysForTint key) {
		initColors();
		return mColorMap.get(key.toString());
	}

	protected void initColors() {

	}

	protected void initImages() {

	}

	public Bitmap applyFilter(Bitmap src) {
		return src;
	}
	public void setBookBgColor(ReaderBase readerBase, String bgColor, String textColor) {

	}
}
