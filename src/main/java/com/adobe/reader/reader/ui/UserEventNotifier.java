/*
 * Dispatches gestures and action-mode requests from a content view to a single
 * OnUserEventListener, turning raw flings into swipes in four directions. Every method checks for
 * a listener first and returns false or null, or does nothing, when none is set, so callers may
 * use it before a listener is attached. setUserEventListener can replace the listener at any time,
 * since each call reads the current one.
 */
package com.adobe.reader.reader.ui;

import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;

import com.adobe.reader.utils.Point;

public class UserEventNotifier
{
    private static final String TAG = "ARK.[UserEventNotifier]";

    /**
     * Minimum travel and speed for a fling to count as a swipe, compared against MotionEvent
     * coordinates in pixels and fling velocity in pixels per second.
     */
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private OnUserEventListener mUserEventListener;

    public OnUserEventListener getUserEventListener()
    {
        return mUserEventListener;
    }

    public void setUserEventListener(OnUserEventListener readerUserEventListener)
    {
        this.mUserEventListener = readerUserEventListener;
    }

    public UserEventNotifier()
    {
    }

    public boolean onFling(View v, MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY)
    {
        if (mUserEventListener == null)
        {
            return false;
        }

        // Returns true whenever a listener is set and nothing throws, even if the fling was too
        // short or too slow for any swipe; the listener's own swipe results are ignored.
        boolean isHandled = true;
        try
        {
            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();
            // The axis with the larger travel wins, and only that axis's thresholds are checked.
            // For example diffX = -150, diffY = 40 and velocityX = -800 pass both X thresholds and
            // give onSwipeLeft, while diffX = 90 gives no swipe at any speed.
            if (Math.abs(diffX) > Math.abs(diffY))
            {
                if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD)
                {
                    if (diffX > 0)
                    {
                        mUserEventListener.onSwipeRight(v);
                    }
                    else
                    {
                        mUserEventListener.onSwipeLeft(v);
                    }
                }
            }
            else
            {
                if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD)
                {
                    if (diffY > 0)
                    {
                        mUserEventListener.onSwipeBottom(v);
                    }
                    else
                    {
                        mUserEventListener.onSwipeTop(v);
                    }
                }
            }
        } catch (Exception exception)
        {
            // Any exception from reading the events or from the listener is printed and turns the
            // result into false; a null first event is one such case.
            isHandled = false;
            exception.printStackTrace();
        }
        return isHandled;
    }

    public boolean onSingleTap(View v, MotionEvent event)
    {
        return mUserEventListener != null ? mUserEventListener.onTap(v, event) : false;
    }

    public boolean onLongPressed(View v, MotionEvent event)
    {
        return mUserEventListener != null ? mUserEventListener.onLongPressed(v, event) : false;
    }

    public boolean onZoom(View v, float totalZoomFactor)
    {
        return mUserEventListener != null ? mUserEventListener.onZoom(v, totalZoomFactor) : false;
    }

    public boolean onZoomEnd(View v, float totalZoomFactor)
    {
        return mUserEventListener != null ? mUserEventListener.onZoomEnd(v, totalZoomFactor) : false;
    }

    public ActionMode onStartActionMode(ReaderActionMode actionModeCallback, boolean isSelection)
    {
        // Null when no listener is set, so callers starting an action mode must handle a null
        // mode.
        return mUserEventListener == null ? null : mUserEventListener.onStartActionMode(actionModeCallback, isSelection);
    }

    public boolean onSelectionChanged(View v, Point selStart, Point selEnd)
    {
        return mUserEventListener == null ? false : mUserEventListener.onSelectionChanged(v, selStart, selEnd);
    }

    public void onLongPressDrag(View v, double contentX, double contentY)
    {
        if (mUserEventListener != null)
        {
            mUserEventListener.onLongPressDrag(v, contentX, contentY);
        }
    }

    public interface OnUserEventListener
    {
        boolean onSwipeTop(View v);

        boolean onSwipeBottom(View v);

        boolean onSwipeRight(View v);

        boolean onSwipeLeft(View v);

        boolean onTap(View v, MotionEvent e);

        boolean onLongPressed(View v, MotionEvent event);

        boolean onZoom(View v, float totalZoomFactor);

        boolean onZoomEnd(View v, float totalZoomFactor);

        boolean onSelectionChanged(View v, Point selStart, Point selEnd);

        void onLongPressDrag(View v, double contentX, double contentY);

        ActionMode onStartActionMode(ReaderActionMode actionModeCallback, boolean isSelection);
    }
}
