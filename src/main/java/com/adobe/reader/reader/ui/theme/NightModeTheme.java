/*
 * Dark reading theme. It maps the image keys to light-variant drawables and the tint keys to a
 * pink accent with white text on black. It restyles the book body through the same script call as
 * the day theme and inverts bitmaps with a colour matrix. The maps are filled again with identical
 * entries whenever CustomTheme's getters run, and applyFilter draws into a new bitmap rather than
 * changing the source.
 */
package com.adobe.reader.reader.ui.theme;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.webkit.WebView;

import com.adobe.reader.reader.ReaderBase;

import no.quarivik.ebok.R;

class NightModeTheme extends CustomTheme {

	@Override
	protected void initImages() {
	
		super.initImages();
		mAssetMap.put(KeysForImages.BOOKMARK_UNSEL.toString(), R.drawable.icon_bookmark_lt);
		mAssetMap.put(KeysForImages.BRIGHTNESS_DOWN.toString(), R.drawable.icon_brightness_decrease_lt);
		mAssetMap.put(KeysForImages.BRIGHTNESS_UP.toString(), R.drawable.icon_brightness_increase_lt);
		mAssetMap.put(KeysForImages.FONT.toString(), R.drawable.icon_text_lt);
		mAssetMap.put(KeysForImages.MARGIN_LARGE.toString(), R.drawable.icon_margin_01_lt);
		mAssetMap.put(KeysForImages.MARGIN_MEDIUM.toString(), R.drawable.icon_margin_02_lt);
		mAssetMap.put(KeysForImages.MARGIN_SMALL.toString(), R.drawable.icon_margin_03_lt);
		mAssetMap.put(KeysForImages.MENU.toString(), R.drawable.icon_menudrawer_lt);
		mAssetMap.put(KeysForImages.THUMB.toString(), R.drawable.icon_scrubber);
		mAssetMap.put(KeysForImages.TEXT.toString(), R.drawable.icon_text_lt);
		// THEME reuses the brightness-decrease drawable.
		mAssetMap.put(KeysForImages.THEME.toString(), R.drawable.icon_brightness_decrease_lt);
		mAssetMap.put(KeysForImages.SEARCH.toString(), R.drawable.icon_search_lt);
		mAssetMap.put(KeysForImages.FONT_DOWN.toString(), R.drawable.newicon_text_decrease);
		mAssetMap.put(KeysForImages.FONT_UP.toString(), R.drawable.icon_text_lt);
		mAssetMap.put(KeysForImages.MEDIAOVERLAY.toString(), R.drawable.newicon_mo);
	}
	
	@Override
	protected void initColors()
	{
		super.initColors();
		// Six digits are opaque, so e58f8f parses to 0xFFE58F8F.
		mColorMap.put(KeysForTint.MEDIA.toString(), "e58f8f");
		mColorMap.put(KeysForTint.ALARM.toString(), "e58f8f");
		mColorMap.put(KeysForTint.BOOKMARK.toString(), "e58f8f");
		mColorMap.put(KeysForTint.BRIGHTNESS.toString(), "e58f8f");
		mColorMap.put(KeysForTint.FONT.toString(), "e58f8f");
		mColorMap.put(KeysForTint.MENU.toString(), "e58f8f");
		mColorMap.put(KeysForTint.SEARCH.toString(), "e58f8f");
		mColorMap.put(KeysForTint.SEEKBAR_PROGRESS.toString(), "ff006eba");
        // White at alpha 0x4C, which is 76 of 255, for the seekbar track.
        mColorMap.put(KeysForTint.SEEKBAR_BACKGROUND.toString(), "4Cffffff");
        mColorMap.put(KeysForTint.NAVIGATIONBAR.toString(), "ff2f3534"); //dark
        mColorMap.put(KeysForTint.POPUPS.toString(), "ff320a10"); //dark
		mColorMap.put(KeysForTint.MODECOLOR.toString(), "000000");
		mColorMap.put(KeysForTint.TEXTCOLOR.toString(), "ffffffff");
		// Six digits here, so this parses to opaque black 0xFF000000, the same result as an
		// ff000000 entry.
		mColorMap.put(KeysForTint.BACKGROUNDCOLOR.toString(), "000000");
		// Unlike the day theme, this one defines FOREGROUNDCOLOR.
		mColorMap.put(KeysForTint.FOREGROUNDCOLOR.toString(), "ffffff");
		// Alpha 0x66 is 102 of 255, about 40% white.
		mColorMap.put(KeysForTint.SELECTIONCOLOR.toString(), "66ffffff");
		mColorMap.put(KeysForTint.HIGHLIGHTCOLOR.toString(), "ffff00");
	}

	@Override
	public void setBookBgColor(ReaderBase readerBase, String bgColor, String textColor) {
		super.setBookBgColor(readerBase, bgColor, textColor);

		try
		{
			WebView wv = (WebView)readerBase.getContentView();
			if (wv != null)
			{
		        // A null colour becomes an empty value, and any other colour gets a # prefix, so
		        // 000000 gives #000000.
		        String bgVal = (bgColor != null) ? new String ("#" + bgColor) : new String ("");
                String color = (textColor != null) ? new String ("#" + textColor) : new String ("");

                String style = new String ("ReadiumSDK.reader.setBookStyles(JSON.parse('[{\"selector\": \"body\", \"declarations\": { \"backgroundColor\": \"" + bgVal + "\", \"color\": \"" + color + "\"}}]'))");
                String javascript = "javascript:(function(){" + style + "})()";
                // The javascript: URL runs the script in the loaded page, and any exception, such
                // as a content view that is not a WebView, is caught and ignored.
                wv.loadUrl (javascript);
			}
		}
		catch (Exception e) {}
	}

	@Override
	public Bitmap applyFilter(Bitmap src) {

		// Each row gives one output channel as a weighted sum of R, G, B and A plus an offset.
		// Every colour channel becomes 255 minus its value and alpha is kept, so red 200 becomes
		// 55 and black becomes white.
		float[] colorMatrix_Negative = {
				-1.0f, 0.0f, 0.0f, 0.0f, 255.0f, //red
				0.0f, -1.0f, 0.0f, 0.0f, 255.0f, //green
				0.0f, 0.0f, -1.0f, 0.0f, 255.0f, //blue
				0.0f, 0.0f, 0.0f, 1.0f, 0.0f  //alpha
		};

		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix_Negative);
		// A new ARGB_8888 bitmap of the same size receives the filtered drawing at 0,0, and src
		// itself is left untouched.
		Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint();
		paint.setColorFilter(filter);
		canvas.drawBitmap(src, 0, 0, paint);
		return result;

	}

}
