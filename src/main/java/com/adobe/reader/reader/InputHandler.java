/*
 * Receives user events from a content view and routes them to an RMSDKPageLayout. Horizontal
 * swipes and taps inside the left or right edge strips turn pages, and any other tap is checked
 * for an annotation under the finger. Long press, selection, zoom and action-mode requests are
 * passed on. attachToView must run before taps count, because it sizes the edge strips from the
 * view's bounds and registers this handler; close drops the references, after which the handlers
 * that check for null do nothing.
 */
package com.adobe.reader.reader;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;

import com.adobe.reader.ReaderApp;
import com.adobe.reader.reader.ui.IRMSDKContentView;
import com.adobe.reader.reader.ui.RMSDKPageLayout;
import com.adobe.reader.reader.ui.ReaderActionMode;
import com.adobe.reader.reader.ui.UserEventNotifier;
import com.adobe.reader.utils.Point;

import java.util.List;

public class InputHandler implements UserEventNotifier.OnUserEventListener {
	public static final String TAG = "ARK.[InputHandler]";
    /**
     * Each edge strip is this percentage of the content's right edge, which is used as its width.
     */
    final int TOUCH_BAR_WIDTH_IN_PERCENTAGE = 10;

    RMSDKPageLayout mRMSDKPageLayout;
    /**
     * Right and bottom of -1 make these rects empty, so contains stays false until setTouchBars
     * sizes them.
     */
    Rect mLeftTouchBar = new Rect(0, 0, -1, -1);
    Rect mRightTouchBar = new Rect(0, 0, -1, -1);
    Context mContex;
    View mAttachedView;

    public InputHandler(Context cx, RMSDKPageLayout pageLayout) {
        mRMSDKPageLayout = pageLayout;
        mContex = cx;
    }

    /**
     * For a right edge of 1080 and a bottom of 1920, the left strip spans x 0 to 108 and the right
     * strip spans 972 to 1080, both at full height; both tops stay 0, and the left strip's left
     * edge stays 0.
     */
    private void setTouchBars(Rect contentRect) {
        mLeftTouchBar.right = contentRect.right * TOUCH_BAR_WIDTH_IN_PERCENTAGE / 100;
        mLeftTouchBar.bottom = contentRect.bottom;

        mRightTouchBar.right = contentRect.right;
        mRightTouchBar.left = mRightTouchBar.right - (mRightTouchBar.right * TOUCH_BAR_WIDTH_IN_PERCENTAGE / 100);
        mRightTouchBar.bottom = contentRect.bottom;
    }

    @Override
    public boolean onSwipeRight(View contentView) {
        // A right swipe goes back a page and a left swipe goes forward; returning true marks the
        // event as consumed.
        mRMSDKPageLayout.prevPage(contentView, null);
        return true;
    }

    @Override
    public boolean onSwipeLeft(View contentView) {
        mRMSDKPageLayout.nextPage(contentView, null);
        return true;
    }

    @Override
    public boolean onSwipeBottom(View contentView) {
        // Vertical swipes are not handled, so returning false leaves them to other handlers.
        return false;
    }

    @Override
    public boolean onSwipeTop(View contentView) {
        return false;
    }

    private boolean touchUp(final View contentView, final MotionEvent event) {
        if (mRMSDKPageLayout != null) {
            // Every tap first ends any open action mode, such as a selection menu, before it is
            // routed.
            mRMSDKPageLayout.finishCurrentActionMode(false);
            if (mLeftTouchBar.contains((int) event.getX(), (int) event.getY())) {
                mRMSDKPageLayout.prevPage(contentView, event);
                return true;
            } else if (mRightTouchBar.contains((int) event.getX(), (int) event.getY())) {
                mRMSDKPageLayout.nextPage(contentView, event);
                return true;
            } else {
                // The copy keeps the event's data for the posted task, which runs after this
                // dispatch returns.
                final MotionEvent eventCopy = MotionEvent.obtain(event);
                // Posting defers the hit test until later on the view's thread. Any exception is
                // printed and swallowed, so a failed hit test drops the tap.
                contentView.post(() -> {
                    try {
                        BookmarkItem annotation = getAnnotationUnderTouch(contentView, eventCopy);
                        if (annotation != null) {
                            mRMSDKPageLayout.onHighlightTouched(annotation);
                        } else {
                            mRMSDKPageLayout.onTap(contentView, eventCopy);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        }

        // Only page turns report the tap as consumed; a tap passed to the posted task still
        // returns false.
        return false;
    }

    @Override
    public boolean onTap(View contentView, MotionEvent event) {
        return touchUp(contentView, event);
    }

    @Override
    public boolean onLongPressed(View contentView, MotionEvent event) {
        return mRMSDKPageLayout != null && mRMSDKPageLayout.onLongPressed(contentView, event);
    }

    @Override
    public boolean onSelectionChanged(View contentView, Point rangeStart, Point rangeEnd) {
        return mRMSDKPageLayout.onSelectionChanged(contentView, rangeStart, rangeEnd);
    }

    @Override
    public boolean onZoom(View contentView, float zoomValue) {
        return mRMSDKPageLayout != null && mRMSDKPageLayout.zoomInProgress(zoomValue);
    }

    @Override
    public boolean onZoomEnd(View contentView, float zoomValue) {
        return mRMSDKPageLayout != null && mRMSDKPageLayout.zoomEnd(zoomValue);
    }

    @Override
    public ActionMode onStartActionMode(ReaderActionMode callback, boolean appendSelection) {
        return mRMSDKPageLayout.showHighlighAction(callback, appendSelection);
    }

    @Override
    public void onLongPressDrag(View contentView, double x, double y) {
        if (mRMSDKPageLayout != null) {
            mRMSDKPageLayout.onLongPressDragged(contentView, x, y);
        }
    }

    public void attachToView(View v, Rect boundingRect) {
        setTouchBars(boundingRect);
        if (v instanceof IRMSDKContentView) {
            ((IRMSDKContentView) v).setUserEventListener(this);
        } else {
            Log.e(TAG, "Content view does not implement IRMSDKContentView!");
        }
        mAttachedView = v;
    }

    private BookmarkItem getAnnotationUnderTouch(View contentView, MotionEvent motionEvent) {
        ReaderBase reader = ReaderApp.getReader();
        if (reader == null) {
            return null;
        }

        int[] location = new int [2];
        contentView.getLocationOnScreen(location);
        // Use the raw screen coordinates relative to the view's on-screen position.
        float x = motionEvent.getRawX() - location[0];
        // For example, a raw x of 500 on a view whose left edge is at 100 on screen gives a local
        // x of 400.
        float y = motionEvent.getRawY() - location[1];
        List<BookmarkItem> annotationsList = reader.getBookmarkAdapter().getAnnotatoinsByCoordinate(x, y);

        // When annotations overlap, the first one in the list wins. A null or empty list gives
        // null, so the caller treats the touch as a plain tap.
        if (annotationsList != null && annotationsList.size() != 0) {
            return annotationsList.get(0);
        }
        return null;
    }

    public void close() {
        mRMSDKPageLayout = null;
        mContex = null;
        mAttachedView = null;
    }
}
