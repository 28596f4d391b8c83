/*
 * Keeps one text selection on a page: it holds the native location range and paints the selection
 * rectangles returned by RMSDK into a translucent overlay bitmap shown over the page view. It also
 * tracks the corner points the two text grabbers are placed from. The constructor and
 * updateSelection supply the rectangle arrays. Handle drags arrive through
 * onSelectionHandleDragged and onSelectionChanged, which call the reader's
 * getBoxesByLocationUpdate and may swap start and end when the handles cross. Grabber and redraw
 * work is posted to the UI thread, and release must run before the object is dropped.
 */
package com.adobe.reader.reader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.adobe.reader.reader.ui.RMSDKBookPageView;
import com.adobe.reader.rmsdk.RMSDK_API;
import com.adobe.reader.rmsdk.Types;
import com.adobe.reader.utils.Point;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

public class TextSelection
{
    public final static String TAG = "ARK.[TextSelection]" ;
    /**
     * Minimum distance, in the same touch coordinates as the points, that a handle must move
     * before the stored start and end points are replaced.
     */
    final int MOVE_THRESHOLD = 10;
    /**
     * Alpha out of 255 applied to the reader's selection colour, so text under the overlay stays
     * visible.
     */
    final int SELECTION_ALPHA = 60;

    /**
     * One rectangle that is already painted or queued for painting; during a highlighSelection
     * pass, mActive marks whether it is still part of the new selection.
     */
    private static class SelectionRect {
        Rect mRect;
        boolean mActive =  false;

        public SelectionRect(Rect r)
        {
            mRect = r;
        }
    }

    LocationRange mRange;
    private RMSDKReader mReader;

    /**
     * Current start and end points; they begin as the left-top and right-bottom corners of the
     * first returned rectangle and later follow the touch points.
     */
    private Point mStartPoint = new Point(0, 0);
    private Point mEndPoint = new Point(0, 0);

    /**
     * Grabber anchors: the left edge of the rectangle picked as first and the right edge of the
     * rectangle picked as last, recomputed on each highlight pass.
     */
    private Point mFirstRectLeftTop = new Point(0, 0);
    private Point mFirstRectLeftBottom = new Point(0, 0);
    private Point mLastRectRightTop = new Point(0, 0);
    private Point mLastRectRightBottom = new Point(0, 0);

    boolean mSelected = false;
    private Paint mSelectionPaint;
    private Bitmap mTempBitmap;
    private Canvas mTempCanvas;
    /**
     * Flipped by each invert(); when true, the dragged handle drives the start point instead of
     * the end point.
     */
    private boolean mAreHandlesInverted = false;

    /**
     * Rectangles already on the overlay and rectangles queued for the current pass; a rectangle is
     * painted only once while it stays selected.
     */
    private ArrayList<SelectionRect> mRectsAlreadyDrawn = new ArrayList<>();
    private ArrayList<SelectionRect> mRectsToDraw = new ArrayList<>();

    /**
     * Last rectangle painted; checkIfNeedsInvert uses its height as the line height. It keeps its
     * old value when a pass paints nothing new.
     */
    private Rect mLastDrawnRect = new Rect();

    /**
     * The array holds groups of four ints (left, top, right, bottom) and needs at least four
     * entries, because the first four seed the start and end points.
     */
    public TextSelection(long startLocation, long endLocation, int[] RMSDKReturnedSelectionRects, RMSDKReader reader)
    {
        mReader = reader;
        mRange = new LocationRange(startLocation, endLocation);

        mStartPoint.set(RMSDKReturnedSelectionRects[0], RMSDKReturnedSelectionRects[1]);
        mEndPoint.set(RMSDKReturnedSelectionRects[2],RMSDKReturnedSelectionRects[3]);
        mFirstRectLeftTop.set(mStartPoint);
        mFirstRectLeftBottom.set(mStartPoint);
        mLastRectRightTop.set(mEndPoint);
        mLastRectRightBottom.set(mEndPoint);

        mSelectionPaint = new Paint();
        mSelectionPaint.setColor(mReader.getSelectionColor());
        mSelectionPaint.setAlpha(SELECTION_ALPHA);

        // The overlay matches the reader's offscreen page bitmap in size, so rectangle coordinates
        // line up with the page image.
        mTempBitmap = Bitmap.createBitmap(reader.getOffscreenBitmap().getWidth(),
                reader.getOffscreenBitmap().getHeight(), Bitmap.Config.ARGB_8888);
        // Erasing touches only the bitmap, so it can run before the canvas is created.
        clearSelection();
        mTempCanvas = new Canvas(mTempBitmap);
        ((RMSDKBookPageView)(mReader.getContentView())).setOverlayImage(mTempBitmap);

        // The canvas must exist before this call, because highlighting draws into it.
        highlighSelection(RMSDKReturnedSelectionRects);
        updateTextGrabber();
    }

    /**
     * Posted to the UI thread because views may only be changed there; the lambda reads the point
     * fields when it runs, so it sees any later changes.
     */
    private void updateTextGrabber() {
        ((Activity)(mReader.getContext())).runOnUiThread(() ->  {
            ((RMSDKBookPageView)(mReader.getContentView())).updateTextGrabber(mFirstRectLeftTop, mFirstRectLeftBottom
                    , mLastRectRightTop, mLastRectRightBottom, mStartPoint, mEndPoint);
        });
    }

    public void updateSelection(long startLocation, long endLocation, int[] RMSDKReturnedSelectionRects)
    {
        // mRange is null only after release(), so a late update is logged and ignored.
        if(mRange == null) {
            FirebaseCrashlytics.getInstance().log("mRange was null as we entered updateSelection() ...");
            return;
        }
        mRange.update(startLocation, endLocation);
        highlighSelection(RMSDKReturnedSelectionRects);
        updateTextGrabber();
    }

    public void onSelectionHandleDragged(Point aPtTouched)
    {
        // Before any inversion, the start stays fixed and the touch becomes the new end; after an
        // odd number of inversions, the touch becomes the new start and the end stays fixed.
        if (mAreHandlesInverted)
            onSelectionChanged(aPtTouched, mEndPoint);
        else
            onSelectionChanged(mStartPoint, aPtTouched);
    }

    public void onSelectionChanged(Point ptStartTouched, Point ptEndTouched)
    {
        if(mRange == null) {
            FirebaseCrashlytics.getInstance().log("mRange was null as we entered onSelectionChanged() ...");
            return;
        }

        boolean updateEnd = false, updateStart = false;

        double distStart = mStartPoint.distance(ptStartTouched);
        double distEnd = mEndPoint.distance(ptEndTouched);

        // Example: with distStart 15 and distEnd 0, the threshold is passed and distStart is
        // larger, so only updateEnd stays set; with both distances under 10, the stored points
        // stay and both flags stay false.
        if (distStart >= MOVE_THRESHOLD || distEnd >= MOVE_THRESHOLD)
        {
            updateEnd = true;
            updateStart = true;
            if (distStart > distEnd)
            {
                updateStart = false;
            }
            else
            {
                updateEnd = false;
            }

            mStartPoint.set(ptStartTouched);
            mEndPoint.set(ptEndTouched);
        }

        // The inversion test runs even when the threshold was not passed; inverting flips both
        // flags, so in that case both native updates run.
        if (checkIfNeedsInvert(ptStartTouched, ptEndTouched))
        {
            invert();
            updateEnd = !updateEnd;
            updateStart = !updateStart;
        }

        if (updateEnd)
        {
            // updateEnd passes the range's end location with the start touch point and false,
            // while updateStart passes the start location with the end touch point and true; after
            // an invert, both refer to the swapped range.
            mReader.getBoxesByLocationUpdate(mRange.getEndLocation(), ptStartTouched.x, ptStartTouched.y, false);
        }
        if (updateStart)
        {
            mReader.getBoxesByLocationUpdate(mRange.getStartLocation(), ptEndTouched.x, ptEndTouched.y, true);
        }

    }

    /**
     * Swaps the stored points, the native range ends and the grabber views together, so the three
     * stay consistent after the ends cross; mEndPoint is replaced by a new Point object rather
     * than updated in place.
     */
    private void invert() {
        if(mRange == null) {
            FirebaseCrashlytics.getInstance().log("mRange was null as we entered invert() ...");
            return;
        }
        Point ptTemp = new Point(0, 0);
        ptTemp.set(mStartPoint);
        mStartPoint.set(mEndPoint);
        mEndPoint = ptTemp;
        mRange.invert();
        ((RMSDKBookPageView)(mReader.getContentView())).invertTextGrabber();
        mAreHandlesInverted = !mAreHandlesInverted;
    }

    /**
     * With selectable-only set, the hit test uses HF_SELECT alone; otherwise HF_FORCE is OR-ed in.
     * The native handle is then wrapped by Location.CreateFromNativeHandle.
     */
    private Location hitTest (double x, double y, boolean is_selectable_hit_only)
    {
        int flags = 0;

        if (is_selectable_hit_only)
            flags = Types.HIT_TEST_FLAGS.HF_SELECT.getNumVal();
        else
            flags = Types.HIT_TEST_FLAGS.HF_SELECT.getNumVal() | Types.HIT_TEST_FLAGS.HF_FORCE.getNumVal();

        long locationHandle = RMSDK_API.reader_hitTest(mReader.getNativeReaderHandle(), x, y, flags);
        return Location.CreateFromNativeHandle(locationHandle);
    }

    /**
     * Draws incrementally: rectangles painted in earlier passes are not painted again, because a
     * second translucent pass over the same area would darken it. If any earlier rectangle dropped
     * out, the bitmap is wiped and the surviving rectangles are queued again.
     */
    private void highlighSelection(int[] RMSDK_returned_selection_rects)
    {
        Point topLeft = new Point(0, 0);
        Point bottomLeft = new Point(0, 0);
        Point topRight = new Point(0, 0);
        Point bottomRight = new Point(0, 0);

        // Every previously drawn rectangle starts inactive; a match below turns it back on.
        for (int i = 0; i < mRectsAlreadyDrawn.size(); ++i)
        {
            mRectsAlreadyDrawn.get(i).mActive =  false;
        }

        int existing_count = 0;

        for (int ind = 0; ind < RMSDK_returned_selection_rects.length; ind+=4)
        {
            // Matches on all four coordinates exactly, and only against rectangles drawn in
            // earlier passes, not against ones queued in this pass.
            int exist_index = checkIfExists(RMSDK_returned_selection_rects[ind],RMSDK_returned_selection_rects[ind + 1],RMSDK_returned_selection_rects[ind + 2],RMSDK_returned_selection_rects[ind + 3]);
            if (exist_index < 0)
            {
                mRectsToDraw.add(new SelectionRect(new Rect(RMSDK_returned_selection_rects[ind],RMSDK_returned_selection_rects[ind + 1],RMSDK_returned_selection_rects[ind + 2],RMSDK_returned_selection_rects[ind + 3])));
            }
            else
            {
                mRectsAlreadyDrawn.get(exist_index).mActive = true;
                existing_count++;
            }

            // We are interested in some points to draw our text grabber. Need to get these points from the topleft most rect and the bottomright most rect.
            if (ind == 0)
            {
                // The first rectangle seeds all four corner points; later rectangles may replace
                // the left pair or the right pair.
                topLeft.set(RMSDK_returned_selection_rects[ind], RMSDK_returned_selection_rects[ind + 1]);
                bottomLeft.set(RMSDK_returned_selection_rects[ind], RMSDK_returned_selection_rects[ind + 3]);
                topRight.set(RMSDK_returned_selection_rects[ind + 2], RMSDK_returned_selection_rects[ind + 1]);
                bottomRight.set(RMSDK_returned_selection_rects[ind + 2], RMSDK_returned_selection_rects[ind + 3]);
            }
            else
            {
                // The left pair moves when the stored top-left is greater, per Point.isGreater,
                // than the rectangle's left-top; the right pair moves when the stored top-right is
                // not greater than the rectangle's right-top.
                if (topLeft.isGreater(RMSDK_returned_selection_rects[ind], RMSDK_returned_selection_rects[ind + 1]))
                {
                    topLeft.set(RMSDK_returned_selection_rects[ind], RMSDK_returned_selection_rects[ind + 1]);
                    bottomLeft.set(RMSDK_returned_selection_rects[ind], RMSDK_returned_selection_rects[ind + 3]);
                }
                if (!topRight.isGreater(RMSDK_returned_selection_rects[ind + 2], RMSDK_returned_selection_rects[ind + 1]))
                {
                    topRight.set(RMSDK_returned_selection_rects[ind + 2], RMSDK_returned_selection_rects[ind + 1]);
                    bottomRight.set(RMSDK_returned_selection_rects[ind + 2], RMSDK_returned_selection_rects[ind + 3]);
                }
            }
        }

        mFirstRectLeftTop.set(topLeft);
        mFirstRectLeftBottom.set(bottomLeft);
        mLastRectRightTop.set(topRight);
        mLastRectRightBottom.set(bottomRight);

        // Example: 5 rectangles were drawn before and 4 match now; since 4 < 5, the overlay is
        // erased and the 4 active ones are queued alongside any new ones. Empty input matches
        // nothing, so every earlier rectangle is wiped.
        if (existing_count < mRectsAlreadyDrawn.size())
        {
            clearSelection();
            for(SelectionRect rect : mRectsAlreadyDrawn)
            {
                if (rect.mActive)
                    mRectsToDraw.add(rect);
            }
            mRectsAlreadyDrawn.clear();
        }

        for(SelectionRect rect : mRectsToDraw)
        {
            mTempCanvas.drawRect(rect.mRect, mSelectionPaint);
            mLastDrawnRect = rect.mRect;
        }

        // Everything painted now counts as drawn for the next pass; the posted refresh clears
        // willNotDraw so the page view redraws with the overlay.
        mRectsAlreadyDrawn.addAll(mRectsToDraw);
        mRectsToDraw.clear();

        ((Activity)(mReader.getContext())).runOnUiThread(() -> {
            mReader.getContentView().setWillNotDraw(false);
            ((RMSDKBookPageView)(mReader.getContentView())).refresh();
        });

        mSelected = true;
    }

    // Returns index of the rectangle if exists, otherwise -1
    private int checkIfExists(int l, int t, int r, int b)
    {
        for (int i=0 ; i < mRectsAlreadyDrawn.size(); ++i)
        {
            if (isSame(mRectsAlreadyDrawn.get(i), l, t, r, b))
                return i;
        }
        return -1;
    }

    private boolean isSame(SelectionRect r, int l, int t, int right, int b)
    {
        return (r.mRect.left == l && r.mRect.top == t && r.mRect.right == right && r.mRect.bottom == b);
    }
    /**
     * Example: the last rectangle is 20 high. An end 25 above the start (delta_y -25) inverts, and
     * so does an end 5 lower but 10 to the left; an end up to 20 above the start, or 20 or more
     * below it, does not.
     */
    private boolean checkIfNeedsInvert(Point ptStartTouched, Point ptEndTouched)
    {
        double delta_y = ptEndTouched.y - ptStartTouched.y;
        double delta_x = ptEndTouched.x - ptStartTouched.x;

        return ((delta_y < -mLastDrawnRect.height()) || ((delta_y >= 0) && (delta_y < mLastDrawnRect.height()) && (delta_x < 0)));
    }

    /**
     * Null-guarded so it can run after release() has dropped the bitmap.
     */
    public void clearSelection()
    {
        if (mTempBitmap != null) {
            mTempBitmap.eraseColor(Color.TRANSPARENT);
        }
    }

    /**
     * Detaches the overlay and frees the native range; call it only once, since mRange is null
     * afterwards.
     */
    public void release()
    {
        ((RMSDKBookPageView)(mReader.getContentView())).setOverlayImage(null);
        mRange.release();
        mRange = null;
        mTempBitmap = null;
        mTempCanvas = null;
    }

    /**
     * Reports a leak when the object is collected without release() having cleared mRange.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if(mRange != null) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("TextSelection leaks LocationRange!"));
            Log.e(TAG, "TextSelection leaks LocationRange!");
        }
    }
}
