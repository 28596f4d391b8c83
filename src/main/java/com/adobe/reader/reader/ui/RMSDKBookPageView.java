/*
 * Page container that holds a ScalableImageView, which shows the page bitmap and the selection
 * overlay, beneath two text grabber views for the selection's start and end. Touches that land on
 * a grabber are taken from the image view and turned into grabber drags. Each drag step is
 * reported to the user event listener with both grabbers' touch locations. The grabbers stay
 * hidden until updateTextGrabber shows and places them, and invertTextGrabber swaps which view
 * acts as the start.
 */
package com.adobe.reader.reader.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import androidx.core.view.MotionEventCompat;

import com.adobe.reader.TextSelector.TextGrabberView;
import com.adobe.reader.utils.Point;

public class RMSDKBookPageView extends RelativeLayout implements IRMSDKContentView
{
	Context mContext;
	TextGrabberView mStartHandleView, mEndHandleView;
	/**
	 * The constructor that takes the flag sets it before initialize runs, so the image view
	 * receives it; the other constructors leave it false.
	 */
	boolean mPinchToZoomEnabled = false;
	private ScalableImageView mScalableImageView;
	private UserEventNotifier.OnUserEventListener mUserEventListener;

	/**
	 * Only NONE and DRAG are ever set in this class.
	 */
	private enum State {
		NONE,
		DRAG,
		ZOOM,
		FLING,
		ANIMATE_ZOOM,
	};

	private State mState = State.NONE;
	private TextGrabberView mTouchedView = null;
	boolean mInterceptTouch = false;
	/**
	 * Position of the previous touch event, used to turn each move into a delta.
	 */
	Point last = new Point(0, 0) ;

	public RMSDKBookPageView(Context context, boolean pinchToZoomEnabled)
	{
		super(context);
		mPinchToZoomEnabled = pinchToZoomEnabled;
		initialize(context);
	}

	public RMSDKBookPageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize(context);
	}

	public RMSDKBookPageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initialize(context);
	}

	/**
	 * The image view is added first, so the grabbers added after it draw on top of it.
	 */
	private void initialize(Context context)
	{
		mContext = context;
		mScalableImageView = new ScalableImageView(context, mPinchToZoomEnabled);
		addView(mScalableImageView);
		createGrabbers();
	}

	public void nullifyContextObject(){
		mContext = null;
	}

	public void setOverlayImage(Bitmap image)
	{
		mScalableImageView.setOverlayImage(image);
	}

	/**
	 * Claims the gesture only when ACTION_DOWN lands on a grabber, so later events of that gesture
	 * reach onTouchEvent here instead of the image view; up or cancel resets the flag.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = MotionEventCompat
				.getActionMasked(ev);
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				TextGrabberView toTouch = null;
				mInterceptTouch = false;
				Point ptOfTouch = new Point(ev.getX(), ev.getY());

				if (mStartHandleView.hitTest(ptOfTouch))
					toTouch = mStartHandleView;
				else if (mEndHandleView.hitTest(ptOfTouch))
					toTouch = mEndHandleView;

				if (toTouch != null) {
					mInterceptTouch = true;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				mInterceptTouch = false;
				break;
		}

		return mInterceptTouch;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {

		TextGrabberView toTouch = null;
		Point ptOfTouch = new Point(e.getX(), e.getY());

		if (mStartHandleView.hitTest(ptOfTouch))
			toTouch = mStartHandleView;
		else if (mEndHandleView.hitTest(ptOfTouch))
			toTouch = mEndHandleView;

		// Runs when the touch is on a grabber or a drag is already under way, so a finger that
		// slides off the grabber keeps dragging it.
		if (toTouch != null || mTouchedView != null) {
			Point curr = new Point(e.getX(), e.getY());

			if (mState == State.NONE || mState == State.DRAG) {
				switch (e.getAction()) {
					case MotionEvent.ACTION_DOWN:
						last.x = curr.x;
						last.y = curr.y;
						mTouchedView = toTouch;
						setState(State.DRAG);
						return true;

					case MotionEvent.ACTION_POINTER_UP:
						mTouchedView = null;
						setState(State.NONE);
						break;
					case MotionEvent.ACTION_POINTER_DOWN:

						break;

					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						mTouchedView = null;
						setState(State.NONE);
						break;
					case MotionEvent.ACTION_MOVE:

						// Example: last (100, 200) and current (104, 195) move the grabber by (4,
						// -5) and notify the listener; the current point then becomes last.
						if (mState == State.DRAG) {
							double deltaX = curr.x - last.x;
							double deltaY = curr.y - last.y;
							mTouchedView.translate(deltaX, deltaY);
							if (mUserEventListener != null) {
								mUserEventListener.onSelectionChanged(RMSDKBookPageView.this, mStartHandleView.getTouchLocation(), mEndHandleView.getTouchLocation());
							}
							last.x = curr.x;
							last.y = curr.y;
							return true;
						}

						break;
				}
			}
		}

		// Returning false leaves touches that involve no grabber to other handlers.
		return false;
	}

	public void setImageBitmap(Bitmap bitmap)
	{
		mScalableImageView.setImageBitmap(bitmap);
	}

	public boolean isZoomed()
	{
		return mScalableImageView.isZoomed();
	}

	public boolean isPinchZoomEnabled()
	{
		return mScalableImageView.isPinchZoomEnabled();
	}

	@Override
	public void setUserEventListener(UserEventNotifier.OnUserEventListener listener)
	{
		mUserEventListener = listener;
		mScalableImageView.setUserEventListener(mUserEventListener);
	}

	public void setPinchZoomEnabled(boolean enablePinchZoom) { mScalableImageView.setPinchZoomEnabled(enablePinchZoom); }

	public float getCurrentZoom()
	{
		return mScalableImageView.getCurrentZoom();
	}

	public void resetZoom()
	{
		mScalableImageView.resetZoom();
	}

	public boolean isNormalized() { return mScalableImageView.isNormalized(); }

	public void setOnTouchListener(OnTouchListener listener) { mScalableImageView.setOnTouchListener(listener); }

	/**
	 * The grabbers are created once, only when a context is present, and are hidden right away.
	 */
	private void createGrabbers() {
		if (mStartHandleView == null && mContext != null) {
			mStartHandleView = new TextGrabberView(mContext, true);
			mEndHandleView = new TextGrabberView(mContext, false);
			addView(mStartHandleView);
			addView(mEndHandleView);
		}

		removeTextGrabber();
	}

	public void refresh()
	{
		if (mScalableImageView != null)
			mScalableImageView.invalidate();
	}

	public void addTextGrabber()
	{
		mStartHandleView.setVisibility(VISIBLE);
		mEndHandleView.setVisibility(VISIBLE);
	}

	public void updateTextGrabber(Point firstRectTopLeft, Point firstRectBottomLeft, Point lastRectTopRight, Point lastRectBottomRight, Point startPoint, Point endPoint)
	{
		addTextGrabber();
		mStartHandleView.updateGrabberPosition(firstRectTopLeft, firstRectBottomLeft, startPoint);
		mEndHandleView.updateGrabberPosition(lastRectTopRight, lastRectBottomRight, endPoint);
	}

	/**
	 * Swaps the view references and their start flags to match TextSelection.invert; mTouchedView
	 * still points at the same view, so a drag in progress continues.
	 */
	public void invertTextGrabber()
	{
		TextGrabberView temp = mStartHandleView;
		mStartHandleView = mEndHandleView;
		mEndHandleView = temp;
		mStartHandleView.setIsStart(true);
		mEndHandleView.setIsStart(false);
	}

	public void removeTextGrabber()
	{
		mStartHandleView.setVisibility(GONE);
		mEndHandleView.setVisibility(GONE);
	}

	@Override
	public void setWillNotDraw(boolean willNotDraw) {
		super.setWillNotDraw(willNotDraw);
		if(mScalableImageView != null)
			mScalableImageView.setWillNotDraw(willNotDraw);
	}

	@Override
	public ActionMode startActionMode(ActionMode.Callback callback) {
		return mUserEventListener.onStartActionMode(new ReaderActionMode( new ReaderActionMode.ActionModeHandler() {
			@Override
			public boolean onItemClicked(MenuItem item) {
				return false;
			}

			@Override
			public void onDestroyActionMode() {

			}
		},null),false);
	}

	private void setState(State state) {
		mState = state;
	}
}
