// Stand-in for HorizontalPager (com.github.ysamlan.horizontalpager): shows one full-width child at a time, switched by a horizontal swipe.
package com.github.ysamlan.horizontalpager;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Children sit side by side, each as wide and high as the pager; the pager scrolls to show one.
 * A drag follows the finger; on release, a fling faster than the system's minimum or a drag past
 * half the width moves one screen in that direction, otherwise the pager snaps back. The listener
 * hears of each switch once the pager has come to rest on a screen (also when set to the screen
 * it is on with animation); setting a screen without animation does not call it.
 */
public class HorizontalPager extends ViewGroup {

    /** Told the zero-based screen the pager has come to rest on. */
    public interface OnScreenSwitchListener {
        void onScreenSwitched(int screen);
    }

    private static final int SNAP_DURATION_MS = 300;

    private final int touchSlop;
    private final int minimumFlingVelocity;

    private int currentScreen;
    private OnScreenSwitchListener onScreenSwitchListener;
    private ValueAnimator snapAnimator;
    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;
    private float lastX;
    private boolean dragging;

    public HorizontalPager(Context context) {
        this(context, null);
    }

    public HorizontalPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public int getCurrentScreen() {
        return currentScreen;
    }

    /** A screen out of range means the nearest end. */
    public void setCurrentScreen(int screen, boolean animate) {
        int target = Math.max(0, Math.min(screen, getChildCount() - 1));
        if (animate) {
            snapToScreen(target);
        } else {
            if (snapAnimator != null) {
                snapAnimator.cancel();
            }
            currentScreen = target;
            scrollTo(currentScreen * getWidth(), 0);
        }
    }

    public void setOnScreenSwitchListener(OnScreenSwitchListener listener) {
        onScreenSwitchListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.layout(i * width, 0, (i + 1) * width, b - t);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        scrollTo(currentScreen * w, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    lastX = ev.getX();
                }
                break;
            default:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (snapAnimator != null) {
                    snapAnimator.cancel();
                }
                downX = lastX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                int maxScroll = Math.max(0, (getChildCount() - 1) * getWidth());
                int newScrollX = (int) (getScrollX() + lastX - ev.getX());
                scrollTo(Math.max(0, Math.min(newScrollX, maxScroll)), 0);
                lastX = ev.getX();
                break;
            case MotionEvent.ACTION_UP:
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                int width = Math.max(1, getWidth());
                if (velocityX > minimumFlingVelocity && currentScreen > 0) {
                    snapToScreen(currentScreen - 1);
                } else if (velocityX < -minimumFlingVelocity && currentScreen < getChildCount() - 1) {
                    snapToScreen(currentScreen + 1);
                } else {
                    // The screen whose middle is nearest: past half the width, the next one.
                    snapToScreen(Math.max(0, Math.min((getScrollX() + width / 2) / width, getChildCount() - 1)));
                }
                releaseVelocityTracker();
                break;
            case MotionEvent.ACTION_CANCEL:
                snapToScreen(currentScreen);
                releaseVelocityTracker();
                break;
            default:
                break;
        }
        return true;
    }

    private void releaseVelocityTracker() {
        velocityTracker.recycle();
        velocityTracker = null;
    }

    private void snapToScreen(final int screen) {
        if (snapAnimator != null) {
            snapAnimator.cancel();
        }
        snapAnimator = ValueAnimator.ofInt(getScrollX(), screen * getWidth());
        snapAnimator.setDuration(SNAP_DURATION_MS);
        snapAnimator.addUpdateListener(animation -> scrollTo((Integer) animation.getAnimatedValue(), 0));
        snapAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (canceled) {
                    return;
                }
                snapAnimator = null;
                currentScreen = screen;
                if (onScreenSwitchListener != null) {
                    onScreenSwitchListener.onScreenSwitched(screen);
                }
            }
        });
        snapAnimator.start();
    }
}
