/*
 * Wraps a NavigationBar and forwards reading-mode, font, page and theme calls to it. It adds touch
 * routing that decides whether a tap belongs to the bar or to the page. Touch handlers post their
 * work to the parent view, so it runs after the current event has been handled.
 */
package com.adobe.reader.reader.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.adobe.reader.reader.ReaderBase;
import com.adobe.reader.reader.ui.theme.CustomTheme;
import com.adobe.reader.reader.ui.theme.ReadingModeManager;

public class PageNavigationController
{
	private final static String TAG = "ARK.[PageNavController]";
	Context mContext;
	RMSDKPageLayout mRMSDKPageLayout;
	ReaderBase mReader;

	private CustomTheme mTheme;

	private NavigationBar mNavigationBarController;

	PageNavigationController(RMSDKPageLayout rmsdkPageLayout, ReaderBase reader, Context context, CustomTheme theme)
	{
		mRMSDKPageLayout = rmsdkPageLayout;
		mReader = reader;
		mContext = context;

		mTheme = theme;
		mNavigationBarController = new NavigationBar(rmsdkPageLayout, reader, context, theme);
	}

	public void dismissNavigationBar()
	{
		mNavigationBarController.dismissNavigationBar();
		mNavigationBarController.dismissPopup();
	}


	public void toggleNavigationBar()
	{
		if(mNavigationBarController != null)
			mNavigationBarController.toggleNavigationBar();
	}

	public ReadingModeManager.READING_MODES getReadingMode()
	{
		return mNavigationBarController.getReadingMode();
	}

	/**
	 * Example: with the bar visible, a tap inside its hit rectangle does nothing more, while a tap
	 * outside hides the bar and then runs the runnable, both posted in that order. A null event
	 * skips the containment test.
	 */
	private void handleEventWithNavigationBar(View parent, MotionEvent event, Runnable runForNavigationBarNotShownCase)
	{
		mNavigationBarController.dismissPopup();
		View navBar = getNavigationBar();

		// getHitRect overwrites all four values; -1 is only the starting value.
		Rect navBarBoundingBox = new Rect(-1, -1, -1, -1);
		navBar.getHitRect(navBarBoundingBox);

		if (event != null && isNavigationBarVisible() && navBarBoundingBox.contains((int)event.getX(), (int)event.getY()))
		{
			return;
		}
		else
		{
			if (isNavigationBarVisible())
				parent.post(this::toggleNavigationBar);
			parent.post(runForNavigationBarNotShownCase);
		}
	}

	public boolean onBackPressed()
	{
		return mNavigationBarController.onBackPressed();
	}

	public void onOrientationChange(){
		mNavigationBarController.dismissPopup();
		mNavigationBarController.dismissNavigationBarWithActionBar();
	}

	/**
	 * Does nothing while there is no reader or the reader has no navigation object.
	 */
	public void startNavigation(View parent, MotionEvent event, Runnable runForNavigationBarNotShownCase) {
		if (mReader != null && mReader.getReaderNavigation() != null)
			handleEventWithNavigationBar(parent, event, runForNavigationBarNotShownCase);
	}

	/**
	 * Unlike startNavigation, a tap outside the bar toggles it whether or not it is shown, and any
	 * popup is dismissed in every case.
	 */
	public void onTap(View parent, MotionEvent e) {
		Rect navigationBarBoundingBox = new Rect(-1, -1, -1, -1);
		getNavigationBar().getHitRect(navigationBarBoundingBox);
		if (!navigationBarBoundingBox.contains((int) e.getX(), (int) e.getY()))
			parent.post(this::toggleNavigationBar);
		mNavigationBarController.dismissPopup();
	}

	public void dismissPopup()
	{
		if(mNavigationBarController != null)
			mNavigationBarController.dismissPopup();
	}

	public View getNavigationBar()
	{
		return mNavigationBarController.getNavigationBar();
	}

	public boolean isNavigationBarVisible()
	{
		return mNavigationBarController.isVisible();
	}

	public void cleanUp(){
		mNavigationBarController.cleanUpNavigationBar();
	}

	public void showFontOptions()
	{
		mNavigationBarController.showFontOptions();
	}

	public void disableFontOptions()
	{
		mNavigationBarController.disableFontOptions();
	}

	public void enableFontOptions()
	{
	}

	/**
	 * curr_page goes only to the progress bar; the page info is refreshed without it.
	 */
	public void updatePageInfo(int curr_page)
	{
		mNavigationBarController.updatePageInfo();
		mNavigationBarController.updateReadingProgressBar(curr_page);
	}

	public void addFontProgress(float add)
	{
		mNavigationBarController.addFontProgress(add);
	}

	public void setFontSizeFromProgressBar()
	{
		mNavigationBarController.setFontSizeFromProgressBar();
	}

	public void dismiss()
	{
		mNavigationBarController.dismissPopup();
		mNavigationBarController.dismissNavigationBar();
	}

	public void setTheme(CustomTheme theme)
	{
		mTheme = theme;
		mNavigationBarController.setTheme(mTheme);
	}

	public void setReadingModeManager(ReadingModeManager readingModeManager)
	{
		mNavigationBarController.setReadingModeManager(readingModeManager);
	}

	public void setTotalPageCount(int count)
	{
		mNavigationBarController.setMax(count);
	}

	/**
	 * Drops all references; only toggleNavigationBar and dismissPopup check for a null bar, so no
	 * other call may follow.
	 */
	public void close()
	{
		mRMSDKPageLayout = null;
		mReader = null;
		mContext = null;
		mTheme = null;
		mNavigationBarController = null;
	}
}
