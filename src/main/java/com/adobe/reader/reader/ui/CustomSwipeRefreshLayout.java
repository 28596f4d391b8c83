/*
 * Swipe-to-refresh layout whose pull gesture is judged by a target view set with setTargetChild
 * instead of by its own child.
 */
package com.adobe.reader.reader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class CustomSwipeRefreshLayout extends SwipeRefreshLayout
{

    private View mOverridenTarget = null;
    public CustomSwipeRefreshLayout(Context context)
    {
        super(context);
    }

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setTargetChild(View view)
    {
        mOverridenTarget = view;
    }

    /**
     * With no target set, this returns false, so scrolling never blocks a pull-down; otherwise the
     * target's ability to scroll up decides.
     */
    @Override
    public boolean canChildScrollUp() {
        if (mOverridenTarget != null)
        {
            return ViewCompat.canScrollVertically(mOverridenTarget, -1);
        }
        return false;
    }
}
