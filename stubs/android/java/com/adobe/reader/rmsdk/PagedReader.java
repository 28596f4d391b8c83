// Stand-in for the reader SDK's native side: one open book. Its text is wrapped into lines for the
// viewport, margins and font size in use and cut into pages (a new page at each spine document);
// the current page is painted into the surface bitmap; highlights, hit tests and selections work
// on text offsets. Results go out as the reader's async results and events.
package com.adobe.reader.rmsdk;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.adobe.reader.reader.READER_ASYNC_MESSAGES;
import com.adobe.reader.rmsdk.async.ReaderAsyncResult;
import com.adobe.reader.rmsdk.async.ReaderAsyncResultHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class PagedReader
{
    static final class Highlight
    {
        final int start;
        final int end;
        int color = Color.YELLOW;

        Highlight(int start, int end)
        {
            this.start = start;
            this.end = end;
        }
    }

    final long handle;
    final EpubBook book;
    ReaderAsyncResultHandler resultHandler;
    boolean closed;
    boolean showPageNumbers;
    boolean autoRedraw = true;
    int pagingMode;

    private final float mDensity = Resources.getSystem().getDisplayMetrics().density;
    private double mWidth;
    private double mHeight;
    private float mMarginTop;
    private float mMarginRight;
    private float mMarginBottom;
    private float mMarginLeft;
    private int mFontSize = 16;
    private Bitmap mSurface;
    // affine transforms {a, b, c, d, e, f}: x' = a*x + c*y + e, y' = b*x + d*y + f
    private static final double[] IDENTITY = {1, 0, 0, 1, 0, 0};
    private double[] mEnvironment = IDENTITY;
    private double[] mNavigation = IDENTITY;
    private double[] mTransform = IDENTITY;

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] mCharWidths = new float[65536];
    private boolean mEstimateWidths;
    private float mLineHeight;

    // lines: text range, page, top (below the top margin); pages: first line and first offset
    private int mLineCount;
    private int[] mLineStart = new int[0];
    private int[] mLineEnd = new int[0];
    private int[] mLinePage = new int[0];
    private float[] mLineTop = new float[0];
    private int[] mPageFirstLine = {0};
    private int[] mPageStart = {0};
    private int mPage;
    /** Offset at the top of the current page; the page holding it is found again after a relayout. */
    private int mAnchor;
    private boolean mLaidOut;

    private final Map<Integer, List<Highlight>> mHighlights = new HashMap<>();

    PagedReader(long handle, EpubBook book)
    {
        this.handle = handle;
        this.book = book;
        mMarginTop = mMarginRight = mMarginBottom = mMarginLeft = 16 * mDensity;
        mTextPaint.setTypeface(Typeface.SERIF);
        mTextPaint.setColor(Color.BLACK);
    }

    // ---- layout

    synchronized void setViewport(double width, double height, int tag)
    {
        mWidth = width;
        mHeight = height;
        relayout(tag);
    }

    synchronized void setMargins(double top, double right, double bottom, double left, int tag)
    {
        mMarginTop = (float) top;
        mMarginRight = (float) right;
        mMarginBottom = (float) bottom;
        mMarginLeft = (float) left;
        relayout(tag);
    }

    synchronized void setFontSize(int fontSize, int tag)
    {
        mFontSize = (fontSize > 0) ? fontSize : 16;
        relayout(tag);
    }

    synchronized void setShowPageNumbers(boolean show)
    {
        if (show != showPageNumbers)
        {
            showPageNumbers = show;
            relayout(0);
        }
    }

    /** Either may be null (kept as it is); the page shows through environment × navigation. */
    synchronized void setMatrices(double[] environment, double[] navigation)
    {
        if (environment != null)
            mEnvironment = environment;
        if (navigation != null)
            mNavigation = navigation;
        double[] e = mEnvironment, n = mNavigation;
        mTransform = new double[]{e[0] * n[0] + e[2] * n[1], e[1] * n[0] + e[3] * n[1], e[0] * n[2] + e[2] * n[3],
                e[1] * n[2] + e[3] * n[3], e[0] * n[4] + e[2] * n[5] + e[4], e[1] * n[4] + e[3] * n[5] + e[5]};
    }

    synchronized double[] navigationMatrix()
    {
        return mNavigation.clone();
    }

    synchronized void setSurface(Bitmap surface)
    {
        mSurface = surface;
    }

    synchronized double[] naturalSize()
    {
        return new double[]{mWidth, mHeight};
    }

    /**
     * Lays the text out again and keeps the reader on the page holding the old top offset. Posts
     * PAGE_CHANGED with the tag; a page index that moved (or the first layout) is also reported as
     * READER_REPORT_INTERNAL_NAVIGATION.
     */
    private void relayout(int tag)
    {
        if (mWidth <= 0 || mHeight <= 0)
            return;
        int oldPage = mLaidOut ? mPage : -1;
        layout();
        mLaidOut = true;
        mPage = pageOf(mAnchor);
        postResult(READER_ASYNC_MESSAGES.PAGE_CHANGED, tag, null);
        if (mPage != oldPage)
            postNavigation();
    }

    private void layout()
    {
        float textSize = mFontSize * mDensity;
        mTextPaint.setTextSize(textSize);
        Arrays.fill(mCharWidths, -1f);
        String alphabet = "abcdefghijklmnopqrstuvwxyz";
        // Platform metrics that make a letter narrower than a fifth of the text size are not real
        // (an off-screen host); then every character counts half the text size.
        mEstimateWidths = mTextPaint.measureText(alphabet) < alphabet.length() * textSize * 0.2f;
        mLineHeight = textSize * 1.4f;
        float paragraphGap = textSize * 0.5f;
        float availWidth = Math.max((float) mWidth - mMarginLeft - mMarginRight, textSize * 4);
        float availHeight = Math.max((float) mHeight - mMarginTop - mMarginBottom - pageNumberSpace(), mLineHeight);

        String text = book.text;
        IntList lineStart = new IntList(), lineEnd = new IntList(), linePage = new IntList();
        IntList pageFirstLine = new IntList(), pageStart = new IntList();
        List<Float> lineTop = new ArrayList<>();
        pageFirstLine.add(0);
        pageStart.add(0);
        int chapter = 1;
        float y = 0;
        int page = 0;
        for (int paraStart = 0; paraStart < text.length(); )
        {
            int paraEnd = text.indexOf('\n', paraStart);
            if (paraEnd < 0)
                paraEnd = text.length();
            boolean newChapter = false;
            while (chapter < book.spineStarts.size() && book.spineStarts.get(chapter) <= paraStart)
            {
                newChapter = true;
                chapter++;
            }
            boolean firstLineOfParagraph = true;
            for (int pos = paraStart; pos < paraEnd; )
            {
                int start = pos;
                float width = 0;
                int lastSpace = -1;
                int i = pos;
                for (; i < paraEnd; i++)
                {
                    float w = charWidth(text.charAt(i));
                    if (width + w > availWidth && i > start)
                        break;
                    width += w;
                    if (text.charAt(i) == ' ')
                        lastSpace = i;
                }
                int end;
                if (i >= paraEnd)
                    end = pos = paraEnd;
                else if (lastSpace > start)
                {
                    end = lastSpace;
                    pos = lastSpace + 1;
                }
                else
                    end = pos = i;

                float gap = (firstLineOfParagraph && y > 0) ? paragraphGap : 0;
                boolean lineIsFirst = lineStart.size() == 0;
                if (!lineIsFirst && y > 0 && ((newChapter && firstLineOfParagraph) || y + gap + mLineHeight > availHeight))
                {
                    page++;
                    y = gap = 0;
                    pageFirstLine.add(lineStart.size());
                    pageStart.add(start);
                }
                lineStart.add(start);
                lineEnd.add(end);
                linePage.add(page);
                lineTop.add(y + gap);
                y += gap + mLineHeight;
                firstLineOfParagraph = false;
            }
            paraStart = paraEnd + 1;
        }
        mLineCount = lineStart.size();
        mLineStart = lineStart.toArray();
        mLineEnd = lineEnd.toArray();
        mLinePage = linePage.toArray();
        mLineTop = new float[mLineCount];
        for (int i = 0; i < mLineCount; i++)
            mLineTop[i] = lineTop.get(i);
        mPageFirstLine = pageFirstLine.toArray();
        mPageStart = pageStart.toArray();
    }

    private float pageNumberSpace()
    {
        return showPageNumbers ? mFontSize * mDensity : 0;
    }

    private float charWidth(char c)
    {
        float w = mCharWidths[c];
        if (w < 0)
        {
            w = mEstimateWidths ? mTextPaint.getTextSize() * 0.5f : mTextPaint.measureText(String.valueOf(c));
            mCharWidths[c] = w;
        }
        return w;
    }

    /** x of the left edge of the character at offset, which lies in line. */
    private float xOf(int line, int offset)
    {
        float x = mMarginLeft;
        for (int i = mLineStart[line]; i < offset && i < mLineEnd[line]; i++)
            x += charWidth(book.text.charAt(i));
        return x;
    }

    // ---- pages and offsets

    synchronized int pageCount()
    {
        return mPageStart.length;
    }

    synchronized int currentPage()
    {
        return mPage;
    }

    synchronized int pageOf(int offset)
    {
        int page = Arrays.binarySearch(mPageStart, offset);
        if (page < 0)
            page = -page - 2;
        return Math.max(0, Math.min(page, mPageStart.length - 1));
    }

    synchronized int pageStartOffset(int page)
    {
        return mPageStart[Math.max(0, Math.min(page, mPageStart.length - 1))];
    }

    /** Offset just past the current page: the next page's first offset, or the text's end. */
    synchronized int screenEndOffset()
    {
        return (mPage + 1 < mPageStart.length) ? mPageStart[mPage + 1] : book.text.length();
    }

    /**
     * Moves to the page (clamped) and reports the position, also when it did not change, so the
     * reader's pending navigation is cleared.
     */
    synchronized void goToPage(int page)
    {
        mPage = Math.max(0, Math.min(page, mPageStart.length - 1));
        mAnchor = mPageStart[mPage];
        postNavigation();
    }

    synchronized void goToOffset(int offset)
    {
        goToPage(pageOf(offset));
    }

    private void postNavigation()
    {
        RMSDKWrapperCallbackParam p = new RMSDKWrapperCallbackParam();
        p.doubleVal = mPage;
        RMSDKEventManager.postEvent(handle, Types.MSG_TYPE.READER_REPORT_INTERNAL_NAVIGATION, new RMSDKWrapperCallbackParam(), p);
    }

    // ---- painting

    /** Draws the current page into the surface, clipped to the rect, then posts PAINTED_SURFACE. */
    synchronized void paint(int x, int y, int w, int h, int selectionColor, int tag)
    {
        if (mSurface != null && mLaidOut)
        {
            Canvas canvas = new Canvas(mSurface);
            canvas.save();
            canvas.clipRect(x, y, x + w, y + h);
            double[] t = mTransform;
            android.graphics.Matrix transform = new android.graphics.Matrix();
            transform.setValues(new float[]{(float) t[0], (float) t[2], (float) t[4], (float) t[1], (float) t[3], (float) t[5], 0, 0, 1});
            canvas.concat(transform);
            Paint fill = new Paint();
            for (Highlight hl : highlights(Types.HIGHLIGHT_TYPE.HT_ANNOTATION.getNumVal()))
                fillRects(canvas, fill, hl, hl.color | 0xFF000000);
            for (Highlight hl : highlights(Types.HIGHLIGHT_TYPE.HT_ACTIVE.getNumVal()))
                fillRects(canvas, fill, hl, (selectionColor & 0x00FFFFFF) | 0x60000000);
            float baselineOffset = mMarginTop + mLineHeight * 0.75f;
            for (int line = mPageFirstLine[mPage]; line < mLineCount && mLinePage[line] == mPage; line++)
                canvas.drawText(book.text, mLineStart[line], mLineEnd[line], mMarginLeft, mLineTop[line] + baselineOffset, mTextPaint);
            if (showPageNumbers)
            {
                Paint numberPaint = new Paint(mTextPaint);
                numberPaint.setTextSize(mTextPaint.getTextSize() * 0.7f);
                numberPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText((mPage + 1) + " / " + mPageStart.length, (float) mWidth / 2,
                        (float) mHeight - mMarginBottom, numberPaint);
            }
            canvas.restore();
        }
        postResult(READER_ASYNC_MESSAGES.PAINTED_SURFACE, tag, null);
    }

    private void fillRects(Canvas canvas, Paint fill, Highlight hl, int color)
    {
        fill.setColor(color);
        int[] r = rects(hl.start, hl.end, IDENTITY);
        for (int i = 0; i < r.length; i += 4)
            canvas.drawRect(r[i], r[i + 1], r[i + 2], r[i + 3], fill);
    }

    // ---- hit tests and selection

    /**
     * Offset of the character at the point on the current page. Without force, a point beside the
     * text gives -1; with force, the nearest character.
     */
    synchronized int hitTest(double screenX, double screenY, boolean force)
    {
        double[] t = mTransform;
        double det = t[0] * t[3] - t[1] * t[2];
        double x = (t[3] * (screenX - t[4]) - t[2] * (screenY - t[5])) / det;
        double y = (t[0] * (screenY - t[5]) - t[1] * (screenX - t[4])) / det;
        if (!mLaidOut || mPageFirstLine[mPage] >= mLineCount)
            return -1;
        int best = -1;
        for (int line = mPageFirstLine[mPage]; line < mLineCount && mLinePage[line] == mPage; line++)
        {
            float top = mMarginTop + mLineTop[line];
            if (y >= top && y < top + mLineHeight)
                best = line;
            else if (force && (best < 0 || y >= top))
                best = line;
        }
        if (best < 0 || (!force && (x < mMarginLeft || x > xOf(best, mLineEnd[best]))))
            return (force && best >= 0) ? mLineStart[best] : -1;
        float left = mMarginLeft;
        for (int i = mLineStart[best]; i < mLineEnd[best]; i++)
        {
            float w = charWidth(book.text.charAt(i));
            if (x < left + w)
                return i;
            left += w;
        }
        return Math.max(mLineStart[best], mLineEnd[best] - 1);
    }

    /** The word (letters and digits) around offset as {start, end}, or null on a non-word character. */
    synchronized int[] wordAt(int offset)
    {
        String text = book.text;
        if (offset < 0 || offset >= text.length() || !Character.isLetterOrDigit(text.charAt(offset)))
            return null;
        int start = offset;
        int end = offset;
        while (start > 0 && Character.isLetterOrDigit(text.charAt(start - 1)))
            start--;
        while (end < text.length() && Character.isLetterOrDigit(text.charAt(end)))
            end++;
        return new int[]{start, end};
    }

    /** The range's boxes on the current page as shown (transformed), flat (left, top, right, bottom) per line. */
    synchronized int[] rects(int start, int end)
    {
        return rects(start, end, mTransform);
    }

    /** Boxes under an axis-aligned transform (scale and offset; rotation is not used for pages). */
    private int[] rects(int start, int end, double[] t)
    {
        IntList out = new IntList();
        for (int line = mPageFirstLine[mPage]; mLaidOut && line < mLineCount && mLinePage[line] == mPage; line++)
        {
            int s = Math.max(start, mLineStart[line]);
            int e = Math.min(end, mLineEnd[line]);
            if (s >= e)
                continue;
            float top = mMarginTop + mLineTop[line];
            out.add((int) (t[0] * xOf(line, s) + t[4]));
            out.add((int) (t[3] * top + t[5]));
            out.add((int) Math.ceil(t[0] * xOf(line, e) + t[4]));
            out.add((int) Math.ceil(t[3] * (top + mLineHeight) + t[5]));
        }
        return out.toArray();
    }

    // ---- highlights, by Types.HIGHLIGHT_TYPE number

    synchronized List<Highlight> highlights(int type)
    {
        return mHighlights.computeIfAbsent(type, t -> new ArrayList<>());
    }

    /** Index of the highlight; one already there with the same range keeps its index. */
    synchronized int addHighlight(int type, int start, int end)
    {
        List<Highlight> list = highlights(type);
        for (int i = 0; i < list.size(); i++)
            if (list.get(i).start == Math.min(start, end) && list.get(i).end == Math.max(start, end))
                return i;
        list.add(new Highlight(Math.min(start, end), Math.max(start, end)));
        return list.size() - 1;
    }

    /** Makes the range the only highlight of the type. */
    synchronized void setOnlyHighlight(int type, int start, int end)
    {
        highlights(type).clear();
        addHighlight(type, start, end);
    }

    // ---- results

    /** Posts the result to the main thread; the given location refs are released after it was handled. */
    void postResult(READER_ASYNC_MESSAGES msg, int tag, ArrayList<RMSDKWrapperCallbackParam> outParams, long... ownedLocations)
    {
        final ReaderAsyncResultHandler handler = resultHandler;
        RMSDK_API.postToMainThread(() -> {
            if (handler != null && !closed)
                handler.handleAsyncResult(new ReaderAsyncResult(msg, tag, (outParams != null) ? outParams : new ArrayList<>()));
            for (long location : ownedLocations)
                RMSDK_API.location_release(location);
        });
    }

    /** Growable int array. */
    static final class IntList
    {
        private int[] mValues = new int[64];
        private int mSize;

        void add(int value)
        {
            if (mSize == mValues.length)
                mValues = Arrays.copyOf(mValues, mSize * 2);
            mValues[mSize++] = value;
        }

        int size()
        {
            return mSize;
        }

        int[] toArray()
        {
            return Arrays.copyOf(mValues, mSize);
        }
    }
}
