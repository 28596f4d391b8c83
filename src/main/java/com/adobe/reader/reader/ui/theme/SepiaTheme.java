/*
 * Gives the reader its sepia look. initColors and initImages first let CustomTheme fill its maps
 * and then overwrite chosen keys, so these entries replace the base ones and all other keys keep
 * their base values. setBookBgColor runs the base behavior and then sends body background and text
 * colors into the book's WebView as JavaScript. applyFilter returns a tinted, slightly cropped
 * copy of a page bitmap.
 */
package com.adobe.reader.reader.ui.theme;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.webkit.WebView;

import com.adobe.reader.reader.ReaderBase;

import no.quarivik.ebok.R;

/**
 * Package-private, so code outside this package reaches it only as a CustomTheme, such as the one
 * ReadingModeManager creates for SepiaMode.
 */
class SepiaTheme extends CustomTheme {

    /**
     * The values come in three forms: six hex digits with a 0x prefix, bare six digits, and eight
     * digits made by joining a two-character prefix such as ff or 4C to six digits. How each form
     * is read is left to CustomTheme.
     */
    protected void initColors() {
        super.initColors();

        // General colors
        mColorMap.put(KeysForTint.MEDIA.toString(), "0x00a79d");
        mColorMap.put(KeysForTint.ALARM.toString(), "0x00a79d");
        mColorMap.put(KeysForTint.BOOKMARK.toString(), "0x00a79d");
        mColorMap.put(KeysForTint.BRIGHTNESS.toString(), "0x00a79d");
        mColorMap.put(KeysForTint.FONT.toString(), "0x00a79d");
        mColorMap.put(KeysForTint.MENU.toString(), "0x00a79d");
        mColorMap.put(KeysForTint.SEARCH.toString(), "0x00a79d");
        mColorMap.put(KeysForTint.SEEKBAR_PROGRESS.toString(), "ff" + "006eba");
        mColorMap.put(KeysForTint.SEEKBAR_BACKGROUND.toString(), "4C" + "000000");
        mColorMap.put(KeysForTint.NAVIGATIONBAR.toString(), "0x00a79d");
        mColorMap.put(KeysForTint.POPUPS.toString(), "ff" + "320a10");

        mColorMap.put(KeysForTint.MODECOLOR.toString(), "0x00a79d");
        mColorMap.put(KeysForTint.BACKGROUNDCOLOR.toString(), "e5e1cc");
        mColorMap.put(KeysForTint.TEXTCOLOR.toString(), "ff" + "000000");
        mColorMap.put(KeysForTint.SELECTIONCOLOR.toString(), "ff" + "0000ff");
        mColorMap.put(KeysForTint.HIGHLIGHTCOLOR.toString(), "ffff00");
    }

    /**
     * Called on the base first for the same reason as initColors, so the icons set here win over
     * the base defaults.
     */
    protected void initImages() {
        super.initImages();
        mAssetMap.put(KeysForImages.BOOKMARK_UNSEL.toString(), R.drawable.icon_bookmark_dk);
        mAssetMap.put(KeysForImages.BRIGHTNESS_DOWN.toString(), R.drawable.icon_brightness_decrease_lt);
        mAssetMap.put(KeysForImages.BRIGHTNESS_UP.toString(), R.drawable.icon_brightness_increase_lt);
        mAssetMap.put(KeysForImages.FONT.toString(), R.drawable.icon_text_dk);
        mAssetMap.put(KeysForImages.MARGIN_LARGE.toString(), R.drawable.icon_margin_01_dk);
        mAssetMap.put(KeysForImages.MARGIN_MEDIUM.toString(), R.drawable.icon_margin_02_dk);
        mAssetMap.put(KeysForImages.MARGIN_SMALL.toString(), R.drawable.icon_margin_03_dk);
        mAssetMap.put(KeysForImages.MENU.toString(), R.drawable.icon_menudrawer_dk);
        mAssetMap.put(KeysForImages.THUMB.toString(), R.drawable.icon_scrubber);
        mAssetMap.put(KeysForImages.THEME.toString(), R.drawable.newicon_brightnessd);
        mAssetMap.put(KeysForImages.TEXT.toString(), R.drawable.newicon_textd);
        mAssetMap.put(KeysForImages.SEARCH.toString(), R.drawable.icon_search_dk);
        mAssetMap.put(KeysForImages.FONT_DOWN.toString(), R.drawable.newicon_text_decrease);
        mAssetMap.put(KeysForImages.FONT_UP.toString(), R.drawable.icon_text_lt);
        mAssetMap.put(KeysForImages.MEDIAOVERLAY.toString(), R.drawable.newicon_media_overlayd);
    }

    /**
     * The whole script step is in a try block, so if the content view is not a WebView or the call
     * throws, the exception is caught and nothing more happens.
     */
    public void setBookBgColor(ReaderBase readerBase, String bgColor, String textColor) {
        super.setBookBgColor(readerBase, bgColor, textColor);

        try {
            WebView webView = (WebView) readerBase.getContentView();

            if (null != webView) {
                // A null color becomes an empty string; a value such as e5e1cc becomes #e5e1cc.
                String bgString = (null != bgColor) ? new String( "#" + bgColor) : new String("");
                String textString = (null != textColor) ? new String( "#" + textColor) : new String("");

                // With background e5e1cc and text 000000 the body rule becomes backgroundColor
                // #e5e1cc and color #000000. The JSON sits in a single-quoted JavaScript string
                // and is parsed in the page.
                String javaScript = new String("ReadiumSDK.reader.setBookStyles(JSON.parse('[{\"selector\": \"body\", \"declarations\": { \"backgroundColor\": \"" + bgString + "\", \"color\": \"" + textString + "\"}}]'))");
                // As a javascript: URL, loadUrl runs the script in the loaded page, and the
                // function wrapper keeps its names out of the page's global scope.
                javaScript = "javascript:(function(){" + javaScript + "})()";

                webView.loadUrl(javaScript);
            }

        } catch (Exception e) {
        }
    }

    /**
     * A source one pixel wide or high gives a crop of zero size, which Bitmap.createBitmap rejects
     * with an exception.
     */
    public Bitmap applyFilter(Bitmap resizedBitmap)
    {

        LightingColorFilter lightingColorFilter = null;

        // The copy leaves out the last column and row of the source; it is made mutable for the canvas.
        Bitmap sepiaPage =  Bitmap.createBitmap(resizedBitmap, 0, 0, resizedBitmap.getWidth()-1, resizedBitmap.getHeight() -1).copy(Bitmap.Config.ARGB_8888, true);


        // 15065548 is 0xe5e1cc, the sepia background color

        final Paint paint = new Paint();


        // A LightingColorFilter scales each RGB channel by the matching channel of the first color
        // over 255 and then adds the second value, so white pixels take on the background color
        // and black stays almost black.
        lightingColorFilter = new LightingColorFilter(15065548, 1);
        paint.setColorFilter(lightingColorFilter);

        Canvas myCanvas = new Canvas(sepiaPage);
        // The bitmap is drawn onto its own canvas, so the filter is applied to sepiaPage in place.
        myCanvas.drawBitmap(sepiaPage, 0, 0, paint);

        // The result is a new bitmap one pixel smaller in each direction, e.g. 800×600 gives
        // 799×599, and the bitmap passed in is not drawn on.
        return sepiaPage;

    }
}
