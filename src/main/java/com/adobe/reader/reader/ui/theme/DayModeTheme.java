/*
 * Light reading theme. It maps the image keys to drawables and the tint keys to hex colours,
 * mostly one opaque green for the toolbar icons, and it restyles the book body by running a script
 * in the reader's WebView. CustomTheme's getters call initImages and initColors before each
 * lookup, and these put the same entries again, so repeated calls leave the maps unchanged.
 */
package com.adobe.reader.reader.ui.theme;

import android.webkit.WebView;

import com.adobe.reader.reader.ReaderBase;

import no.quarivik.ebok.R;

class DayModeTheme extends CustomTheme {

		@Override
		protected void initImages() {
			super.initImages();
			// FONT and FONT_UP map to the same drawable.
			mAssetMap.put(KeysForImages.BOOKMARK_UNSEL.toString(), R.drawable.icon_bookmark_dk);
			mAssetMap.put(KeysForImages.BRIGHTNESS_DOWN.toString(), R.drawable.icon_brightness_decrease_lt);
			mAssetMap.put(KeysForImages.BRIGHTNESS_UP.toString(), R.drawable.icon_brightness_increase_lt);
			mAssetMap.put(KeysForImages.FONT.toString(), R.drawable.icon_text_lt);
			mAssetMap.put(KeysForImages.MARGIN_LARGE.toString(), R.drawable.icon_margin_01_dk);
			mAssetMap.put(KeysForImages.MARGIN_MEDIUM.toString(), R.drawable.icon_margin_02_dk);
			mAssetMap.put(KeysForImages.MARGIN_SMALL.toString(), R.drawable.icon_margin_03_dk);
			mAssetMap.put(KeysForImages.MENU.toString(), R.drawable.icon_menudrawer_dk);
			mAssetMap.put(KeysForImages.THUMB.toString(), R.drawable.icon_scrubber);
			mAssetMap.put(KeysForImages.TEXT.toString(), R.drawable.newicon_textd);
			mAssetMap.put(KeysForImages.THEME.toString(), R.drawable.newicon_brightnessd);
			mAssetMap.put(KeysForImages.SEARCH.toString(), R.drawable.icon_search_dk);
			mAssetMap.put(KeysForImages.FONT_DOWN.toString(), R.drawable.newicon_text_decrease);
			mAssetMap.put(KeysForImages.FONT_UP.toString(), R.drawable.icon_text_lt);
			mAssetMap.put(KeysForImages.MEDIAOVERLAY.toString(), R.drawable.newicon_media_overlayd);
		}

		@Override
		protected void initColors()
		{
			super.initColors();
			// Six-digit values come back opaque from getColor, for example 00a79d gives
			// 0xFF00A79D.
			mColorMap.put(KeysForTint.MEDIA.toString(), "00a79d");  //green
			mColorMap.put(KeysForTint.ALARM.toString(), "00a79d");  //green
			mColorMap.put(KeysForTint.BOOKMARK.toString(), "00a79d");  //green
			mColorMap.put(KeysForTint.BRIGHTNESS.toString(), "00a79d");  //green
			mColorMap.put(KeysForTint.FONT.toString(), "00a79d");  //green
			mColorMap.put(KeysForTint.MENU.toString(), "00a79d");  //green
			mColorMap.put(KeysForTint.SEARCH.toString(), "00a79d");  //green
			mColorMap.put(KeysForTint.SEEKBAR_PROGRESS.toString(), "ff006eba");//blue
	        // Eight digits keep their alpha: 0x4C is 76 of 255, about 30% black.
	        mColorMap.put(KeysForTint.SEEKBAR_BACKGROUND.toString(), "4C000000");
	        mColorMap.put(KeysForTint.NAVIGATIONBAR.toString(), "fcf8f0"); //natural
	        mColorMap.put(KeysForTint.POPUPS.toString(), "ff320a10"); //dark
			mColorMap.put(KeysForTint.MODECOLOR.toString(), "ffffff");  //white
			mColorMap.put(KeysForTint.TEXTCOLOR.toString(), "ff000000");  //black
			mColorMap.put(KeysForTint.BACKGROUNDCOLOR.toString(), "ffffffff");  //white
			// Alpha 0x26 is 38 of 255, about 15% black. This theme puts no FOREGROUNDCOLOR entry,
			// so getColor for that key finds nothing.
			mColorMap.put(KeysForTint.SELECTIONCOLOR.toString(), "26000000");
			mColorMap.put(KeysForTint.HIGHLIGHTCOLOR.toString(), "ffff00");  //yellow
		}

		@Override
		public void setBookBgColor(ReaderBase readerBase, String bgColor, String textColor) {
			super.setBookBgColor(readerBase, bgColor, textColor);

			// Any failure, such as a content view that is not a WebView, is caught and leaves the
			// page unstyled.
			try
			{
				WebView wv = (WebView)readerBase.getContentView();
				if (wv != null)
				{
					// A null colour becomes an empty value in the style declaration, and any other
					// colour gets a # prefix, so fcf8f0 gives #fcf8f0.
					String bgVal = (bgColor != null) ? new String ("#" + bgColor) : new String ("");
					String color = (textColor != null) ? new String ("#" + textColor) : new String ("");

					// The colours are spliced straight into a single-quoted JSON string, so they
					// must be plain hex digits, because a quote would break the script.
					String style = new String ("ReadiumSDK.reader.setBookStyles(JSON.parse('[{\"selector\": \"body\", \"declarations\": { \"backgroundColor\": \"" + bgVal + "\", \"color\": \"" + color + "\"}}]'))");
					String javascript = "javascript:(function(){" + style + "})()";
					// A javascript: URL runs the script in the current page instead of navigating
					// away.
					wv.loadUrl(javascript);
				}
			}
			catch (Exception e)
			{

			}
		}


}
