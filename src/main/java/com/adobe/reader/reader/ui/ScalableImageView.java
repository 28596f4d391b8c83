package com.adobe.reader.reader.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Shows a page bitmap, with an overlay bitmap (the text selection) drawn over it, and turns
 * touches into the user events of a UserEventNotifier: tap, fling, long press and the drag that
 * follows it, and pinch zoom. With pinch zoom on, the page can be zoomed (1 to 3 times) and moved
 * while zoomed; a double tap resets the zoom.
 */
public class ScalableImageView extends View
{
	private static final float MIN_ZOOM = 1.0f;
	private static final float MAX_ZOOM = 3.0f;

	private Bitmap mImage;
	private Bitmap mOverlayImage;
	private final Matrix mMatrix = new Matrix();
	private float mCurrentZoom = MIN_ZOOM;
	private boolean mPinchZoomEnabled;
	private boolean mLongPressInProgress = false;

	private final UserEventNotifier mUserEventNotifier = new UserEventNotifier();
	private final GestureDetector mGestureDetector;
	private final ScaleGestureDetector mScaleDetector;

	public ScalableImageView(Context context, boolean pinchZoomEnabled)
	{
		super(context);
		mPinchZoomEnabled = pinchZoomEnabled;
		mGestureDetector = new GestureDetector(context, new GestureListener());
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
	}

	public void setImageBitmap(Bitmap bitmap)
	{
		mImage = bitmap;
		invalidate();
	}

	public void setOverlayImage(Bitmap bitmap)
	{
		mOverlayImage = bitmap;
		postInvalidate();
	}

	public void setUserEventListener(UserEventNotifier.OnUserEventListener listener)
	{
		mUserEventNotifier.setUserEventListener(listener);
	}

	public boolean isPinchZoomEnabled()
	{
		return mPinchZoomEnabled;
	}

	/**
	 * Turning pinch zoom off also resets the zoom.
	 */
	public void setPinchZoomEnabled(boolean enabled)
	{
		mPinchZoomEnabled = enabled;
		if (!enabled)
			resetZoom();
	}

	public boolean isZoomed()
	{
		return mCurrentZoom > MIN_ZOOM;
	}

	/**
	 * The page is shown as painted: not zoomed, not moved.
	 */
	public boolean isNormalized()
	{
		return mMatrix.isIdentity();
	}

	public float getCurrentZoom()
	{
		return mCurrentZoom;
	}

	public void resetZoom()
	{
		mCurrentZoom = MIN_ZOOM;
		mMatrix.reset();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (mImage != null)
			canvas.drawBitmap(mImage, mMatrix, null);
		if (mOverlayImage != null)
			canvas.drawBitmap(mOverlayImage, mMatrix, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (mPinchZoomEnabled)
			mScaleDetector.onTouchEvent(event);

		if (mLongPressInProgress)
		{
			int action = event.getActionMasked();
			if (action == MotionEvent.ACTION_MOVE)
				mUserEventNotifier.onLongPressDrag(this, event.getX(), event.getY());
			else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				mLongPressInProgress = false;
			return true;
		}

		boolean handled = mGestureDetector.onTouchEvent(event);
		return handled || super.onTouchEvent(event);
	}

	/**
	 * Keeps the zoomed page covering the view: the offset stays between the view's size minus
	 * the scaled page and 0.
	 */
	private void clampTranslation()
	{
		float[] values = new float[9];
		mMatrix.getValues(values);
		float minX = getWidth() - getWidth() * mCurrentZoom;
		float minY = getHeight() - getHeight() * mCurrentZoom;
		values[Matrix.MTRANS_X] = Math.max(minX, Math.min(0, values[Matrix.MTRANS_X]));
		values[Matrix.MTRANS_Y] = Math.max(minY, Math.min(0, values[Matrix.MTRANS_Y]));
		mMatrix.setValues(values);
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDown(MotionEvent e)
		{
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			return mUserEventNotifier.onSingleTap(ScalableImageView.this, e);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			if (!isZoomed())
				return false;
			resetZoom();
			mUserEventNotifier.onZoomEnd(ScalableImageView.this, mCurrentZoom);
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e)
		{
			mUserEventNotifier.onLongPressed(ScalableImageView.this, e);
			// Moving the finger on then drags the selection's end (not while zoomed).
			mLongPressInProgress = !isZoomed();
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			if (!isZoomed())
				return false;
			mMatrix.postTranslate(-distanceX, -distanceY);
			clampTranslation();
			invalidate();
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			// A zoomed page is moved by dragging, not turned.
			if (isZoomed())
				return false;
			return mUserEventNotifier.onFling(ScalableImageView.this, e1, e2, velocityX, velocityY);
		}
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, mCurrentZoom * detector.getScaleFactor()));
			float factor = zoom / mCurrentZoom;
			mCurrentZoom = zoom;
			mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
			if (mCurrentZoom == MIN_ZOOM)
				mMatrix.reset();
			clampTranslation();
			invalidate();
			mUserEventNotifier.onZoom(ScalableImageView.this, mCurrentZoom);
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector)
		{
			mUserEventNotifier.onZoomEnd(ScalableImageView.this, mCurrentZoom);
		}
	}
}
