/*
 * Wraps a WebView so that taps, flings and pinches on the content become reader-level events sent
 * through a UserEventNotifier, while each frame can also be drawn into an extra canvas.
 * Construction wires one private listener that feeds both a GestureDetector and a
 * ScaleGestureDetector. It also installs a fixed WebViewClient that forwards page callbacks to
 * whichever client the caller sets later. Drawing hands the extra canvas back and notifies a
 * rendering listener once loading reaches 100 with non-zero content height. Action modes, whether
 * requested by the WebView or started after a context menu, are built here and handed to the user
 * event listener, which decides what to show.
 */
package com.adobe.reader.reader.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.adobe.reader.ReaderApp;
import com.adobe.reader.reader.WebViewRenderingListener;

public class RMSDKWebView extends WebView implements IRMSDKContentView
{
    // Scaling
    private float mCurrentScale = 1;

    // Custom client related
    private WebViewClient mWebviewClient;

    // Listeners
    private WebViewRenderingListener mRenderingListener;
    /**
     * Holds whatever setOnTouchListener received: the override keeps it here instead of
     * registering it with the View, and onTouchEvent calls it after the WebView has handled the
     * event. init stores the private gesture listener here, so a later call replaces the gesture
     * routing.
     */
    private OnTouchListener mOnTouchListener;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    private boolean mPinchZoomEnabled = false;

    /**
     * Created with the view and kept for its lifetime; every gesture and action-mode request goes
     * through it, and it drops them until setUserEventListener supplies a listener.
     */
    private UserEventNotifier mUserEventNotifier = new UserEventNotifier();

    /**
     * Tracks whether an action mode has been started, so that the delayed
     * context menu path starts one only when none was started meanwhile
     */
    private boolean mbActionModeStarted = false;
    private ActionMode.Callback mActionModeCallback;

    // Extra canvas the content is also drawn into in onDraw
    Canvas mBitmapCanvas;
    /**
     * Stays null until a draw pass completes with the page fully loaded; from then on it refers to
     * the same canvas as mBitmapCanvas.
     */
    Canvas mReturnCanvas;

    public RMSDKWebView(Context context)
    {
        super(context);
        init();
    }

    public RMSDKWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public RMSDKWebView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        // Hides the on-screen zoom buttons and lets the page lay out at its viewport width, zoomed
        // out to fit the view.
        getSettings().setDisplayZoomControls(false);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setUseWideViewPort(true);

        // One instance serves as both the touch listener and the gesture listener, so the taps and
        // flings the GestureDetector reports come from the same event stream that onTouch feeds to
        // both detectors.
        PrivateOnTouchListener privateListener = new PrivateOnTouchListener();

        // Custom Gesture Detector
        mGestureDetector = new GestureDetector(getContext(), privateListener);

        // Custom scale detector
        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());

        setOnTouchListener(privateListener);
        // super.setWebViewClient is needed because the overridden setWebViewClient only stores a
        // delegate; this anonymous client stays registered for the view's whole life.
        setClient();
    }

    private void setClient()
    {
        super.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale)
            {
                super.onScaleChanged(view, oldScale, newScale);
                // Store current webview zoom scale
                mCurrentScale = newScale;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Each callback below goes to the delegate when one is set and falls back to the
                // default WebViewClient behaviour otherwise; the field is read on every call, so
                // the delegate can be swapped at any time.
                if (mWebviewClient != null)
                    return mWebviewClient.shouldOverrideUrlLoading(view, url);
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                if (mWebviewClient != null)
                    mWebviewClient.onPageStarted(view, url, favicon);
                else
                    super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                if (mWebviewClient != null)
                    mWebviewClient.onPageFinished(view, url);
                else
                    super.onPageFinished(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url)
            {
                if (mWebviewClient != null)
                    return mWebviewClient.shouldInterceptRequest(view, url);
                else
                    return super.shouldInterceptRequest(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url)
            {
                if (mWebviewClient != null)
                    mWebviewClient.onLoadResource(view, url);
                else
                    super.onLoadResource(view, url);
            }
        });
    }

    public void setRenderingListener(WebViewRenderingListener renderingPassListener)
    {
        mRenderingListener = renderingPassListener;
    }

    @Override
    public void setWebViewClient(WebViewClient webViewClient)
    {
        // Does not replace the registered client; the client installed in setClient reads this
        // field on each page callback.
        mWebviewClient = webViewClient;
    }


    @Override
    public void setPinchZoomEnabled(boolean isEnabled)
    {
        mPinchZoomEnabled = isEnabled;
        // The WebView's own pinch zoom follows this flag, while the ScaleListener runs either way
        // and still reports zoom steps.
        getSettings().setBuiltInZoomControls(isEnabled);
    }


    public void setBitmapCanvas(Canvas canvas)
    {
        // A canvas set here is drawn into on every frame; passing null stops the extra drawing in
        // onDraw.
        mBitmapCanvas = canvas;
    }

    public Canvas getRenderedCanvas()
    {
        // Returns null until onDraw has seen a fully loaded page with content.
        return mReturnCanvas;
    }

    @Override
    public void setOnTouchListener(OnTouchListener onTouchListener)
    {
        mOnTouchListener = onTouchListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The WebView handles the event first, then the same event goes to the stored touch
        // listener; that listener's result is ignored, so gesture detection never changes what is
        // returned.
        boolean returnValue = super.onTouchEvent(event);
        onTouch(this, event);
        return returnValue;
    }

    public boolean onTouch(View v, MotionEvent event)
    {
        // mOnTouchListener is set in init, so it is non-null unless a caller passes null to
        // setOnTouchListener.
        return mOnTouchListener.onTouch(v, event);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (mBitmapCanvas != null)
        {
            // The same frame is drawn a second time into the extra canvas, so its bitmap mirrors
            // what is on screen.
            super.onDraw(mBitmapCanvas);

            // Notify only once the page is fully loaded and has content
            if (getProgress() == 100 && getContentHeight() > 0)
            {
                // This runs on every draw pass once the page is loaded, so the listener can be
                // notified many times, for example after each redraw caused by scrolling or
                // zooming.
                mReturnCanvas = mBitmapCanvas;
                if (mRenderingListener != null)
                    mRenderingListener.onContentRendered();
            }
        }
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback)
    {
        // The callback the WebView passes is not used; a ReaderActionMode is built instead, which
        // also marks an action mode as started for onCreateContextMenu.
        return startActionMode(true);
    }

    @Override
    public boolean isZoomed()
    {
        // Both answers are fixed and do not depend on the WebView's actual scale.
        return false;
    }

    @Override
    public boolean isNormalized()
    {
        return true;
    }

    private ActionMode startActionMode(boolean isSelection)
    {
        // Set before the listener is asked, so a pending check from onCreateContextMenu sees it
        // even when no mode results.
        mbActionModeStarted = true;
        // The ReaderActionMode gets a null page layout; its handler only clears focus when the
        // mode ends or an item is clicked, and reports clicks as not consumed.
        ReaderActionMode actionModeCallback =
                new ReaderActionMode(new ReaderActionMode.ActionModeHandler()
                {
                    @Override
                    public void onDestroyActionMode()
                    {
                        clearFocus();
                    }

                    @Override
                    public boolean onItemClicked(MenuItem item)
                    {
                        clearFocus();
                        return false;
                    }

                }, null);

        // Returns null when no user event listener is set; otherwise the listener decides how the
        // mode is shown.
        return mUserEventNotifier.onStartActionMode(actionModeCallback, isSelection);
    }

    @Override
    public void setUserEventListener(UserEventNotifier.OnUserEventListener userEventListener)
    {
        mUserEventNotifier.setUserEventListener(userEventListener);
    }

    @Override
    public boolean isPinchZoomEnabled()
    {
        return mPinchZoomEnabled;
    }

    /**
     * Turns a pinch into zoom steps, each (scaleFactor - 1) * 5, with a running total clamped to
     * [-1, 1]. For scale factors 1.1, 1.1, 1.1 each step is about 0.5 and the total goes 0.5, 1.0,
     * then 1.5 clamped to 1.0.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        private float mTotalZoom = 0;
        final float MAX_ZOOM = 1;
        final float MIN_ZOOM = -1;
        final float MULTIPLICATION_FACTOR =5;

        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            float scaleFactor = detector.getScaleFactor();

            float zoomFactor = (scaleFactor - 1) * MULTIPLICATION_FACTOR;
            mTotalZoom = mTotalZoom + zoomFactor;
            mTotalZoom = mTotalZoom > MAX_ZOOM ? MAX_ZOOM : mTotalZoom;
            mTotalZoom = mTotalZoom < MIN_ZOOM ? MIN_ZOOM : mTotalZoom;

            // onZoom receives the per-step factor, not the total; a scale factor of exactly 1
            // gives 0 and sends nothing.
            if(zoomFactor != 0)
                mUserEventNotifier.onZoom(RMSDKWebView.this, zoomFactor);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector)
        {
            super.onScaleEnd(detector);
            // The clamped total is reported once per gesture and then reset, so the next pinch
            // starts from 0.
            mUserEventNotifier.onZoomEnd(RMSDKWebView.this, mTotalZoom);
            mTotalZoom = 0;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            // Returning true makes the detector deliver onScale and onScaleEnd for this gesture.
            return true;
        }
    }

    private class PrivateOnTouchListener implements OnTouchListener, GestureDetector.OnGestureListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Both detectors see every event, so a pinch and a fling can each be recognised; the
            // scale detector's result is ignored.
            mScaleDetector.onTouchEvent(event);
            return mGestureDetector.onTouchEvent(event);
        }

        @Override
        public boolean onDown(MotionEvent e)
        {
            // onTouchEvent ignores the listener's result, so returning false here does not stop
            // the WebView from handling the touch.
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e)
        {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            // Only taps and flings reach the user event listener; scrolls and long presses are
            // left to the WebView itself.
            return mUserEventNotifier.onSingleTap(RMSDKWebView.this, e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e)
        {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            return mUserEventNotifier.onFling(RMSDKWebView.this, e1, e2, velocityX, velocityY);
        }
    }

    public void exitZoom()
    {
        // Posted so it runs later on the UI thread; zoomOut returns true while it could zoom out
        // further, so the loop stops at the smallest scale the WebView allows.
        this.post(()-> {
            while (this.zoomOut());
        });
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu)
    {
        // Reset before the delayed check so that only a startActionMode call made during the delay
        // suppresses the fallback; if the WebView starts a selection action mode meanwhile, no
        // second one is opened.
        mbActionModeStarted = false;
        // If no action mode has been started within the delay, start a non-selection one
        ReaderApp.runOnUiThreadAfterDelay(() -> {
            if (!mbActionModeStarted)
            {
                // The context menu passed in is never filled here.
                startActionMode(false);
            }
        }, 250);
    }

}
