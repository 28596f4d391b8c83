package com.adobe.reader.TextSelector;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.adobe.reader.utils.Point;

import no.quarivik.ebok.R;

/**
 * Image handle marking the start or end of a text selection. Its position is set through
 * RelativeLayout margins.
 */
public class TextGrabberView extends AppCompatImageView
{
    private Drawable mIcon;

    private boolean mIsStartGrabber;
    private Point mStartViewLocation;
    private Point mEndViewLocation;
    private Point mViewLocation;
    private Point mTouchLocation;
    // The hit rect can be larger than the view's size by this factor.
    private float SUPER_HIT_TEST_FACTOR = 1.5f;

    public TextGrabberView (Context context, boolean isStartGrabber)
    {
        super(context);
        mStartViewLocation = new Point(0,0);
        mEndViewLocation = new Point(0, 0);
        mViewLocation = new Point(0, 0);
        mTouchLocation = new Point(0, 0);

        setFocusable(true);

        mIsStartGrabber = isStartGrabber;
        mIcon = context.getResources().getDrawable(R.drawable.text_selection_handle);
        setImageDrawable(mIcon);
    }

    public void updateGrabberPosition (Point startViewLocation, Point endViewLocation, Point touchLocation)
    {
        mStartViewLocation = startViewLocation;
        mEndViewLocation = endViewLocation;

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
        if(lp == null)
            lp = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // The start handle is centred on the start x with its bottom edge at the start y. The end
        // handle's top edge is at the end y. Example: icon 40x60 at start (100,200) gives margins
        // left 80, top 140.
        if(mIsStartGrabber)
            lp.setMargins((int)mStartViewLocation.x - mIcon.getIntrinsicWidth() / 2, (int)(mStartViewLocation.y - mIcon.getIntrinsicHeight()), 0, 0);
        else
            lp.setMargins((int)mEndViewLocation.x - mIcon.getIntrinsicWidth() / 2, (int)mEndViewLocation.y, 0, 0);

        // The view location always tracks the start location, whichever handle this is.
        mViewLocation.set(mStartViewLocation);
        mTouchLocation.set(touchLocation);
        setLayoutParams(lp);
    }

    public Rect getSuperHitRect ()
    {
        Rect r = new Rect();
        getHitRect(r);

        // Grows the hit rect by half the extra size on each side. Example: a 40x60 rect grows by
        // 10 px horizontally and 15 px vertically on each side, giving 60x90.
        int yInflation = (int) ((r.height() * SUPER_HIT_TEST_FACTOR  - r.height()) / 2.0f);
        int xInflation = (int) (( r.width() * SUPER_HIT_TEST_FACTOR  - r.width() ) / 2.0f);

        r.set(r.left - xInflation, r.top - yInflation, r.right + xInflation, r.bottom + yInflation);
        return r;
    }

    public boolean hitTest (Point touchPoint)
    {
        Rect hitRect = getSuperHitRect();
        return hitRect.contains((int)touchPoint.x, (int)touchPoint.y);
    }

    public void setIsStart (boolean b)
    {
        mIsStartGrabber = b;
    }

    /**
     * Moves the view and touch points by the same delta. The layout params are not changed.
     */
    public void translate (double dx, double dy)
    {
        mViewLocation.x += dx;
        mViewLocation.y += dy;
        mTouchLocation.x += dx;
        mTouchLocation.y += dy;
    }

    /**
     * Returns the internal Point, so changes made by the caller affect this view.
     */
    public Point getTouchLocation()
    {
        return mTouchLocation;
    }

    public Point getViewLocation()
    {
        return mViewLocation;
    }
}
