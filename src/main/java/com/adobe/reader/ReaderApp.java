package com.adobe.reader;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.adobe.reader.reader.ReaderBase;

import java.io.File;

/**
 * Base of the app's Application. Holds the application object for code without a Context, the
 * book folder, the main-thread helpers and the reader theme's typefaces.
 */
public class ReaderApp extends Application
{
	private static ReaderApp sInstance;
	/** The reader of the book that is open, set by ReaderFactory; null while none is. */
	private static ReaderBase sReader;
	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

	private static final Typeface sTypefaceRegular = Typeface.create("sans-serif", Typeface.NORMAL);
	private static final Typeface sTypefaceBold = Typeface.create("sans-serif", Typeface.BOLD);
	private static final Typeface sTypefaceLight = Typeface.create("sans-serif-light", Typeface.NORMAL);

	@Override
	public void onCreate()
	{
		super.onCreate();
		sInstance = this;
	}

	public static ReaderBase getReader()
	{
		return sReader;
	}

	public static void setReader(ReaderBase reader)
	{
		sReader = reader;
	}

	/** The application object itself (callers cast it to the app's own Application class). */
	public static Context getAppContext()
	{
		return sInstance;
	}

	/**
	 * The book folder: "Books" in the app's external files folder, or in its internal one when
	 * there is no external storage. Not created here (StorageUtil makes it).
	 */
	public static String getDocumentsDirectory()
	{
		File base = sInstance.getExternalFilesDir(null);
		if (base == null)
		{
			base = sInstance.getFilesDir();
		}
		return new File(base, "Books").getAbsolutePath();
	}

	/** Runs now when called on the main thread, else posts to it. */
	public static void runOnUiThread(Runnable action)
	{
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			action.run();
		}
		else
		{
			sMainHandler.post(action);
		}
	}

	public static void runOnUiThreadAfterDelay(Runnable action, long delayMillis)
	{
		sMainHandler.postDelayed(action, delayMillis);
	}

	/** Display density: 1.0 at 160 dpi, 2.0 at 320 dpi. */
	public static float getSCALE()
	{
		return sInstance.getResources().getDisplayMetrics().density;
	}

	/** Density-independent pixels to pixels, rounded. */
	public static int convertToPixels(float dp)
	{
		return Math.round(dp * getSCALE());
	}

	public static Typeface getReaderThemeTypefaceRegular()
	{
		return sTypefaceRegular;
	}

	public static Typeface getReaderThemeTypefaceBold()
	{
		return sTypefaceBold;
	}

	public static Typeface getReaderThemeTypefaceLight()
	{
		return sTypefaceLight;
	}

	/** Gives a TextView the theme's typeface; a bold one keeps bold. */
	public static void setReaderThemeFontForView(TextView view)
	{
		Typeface current = view.getTypeface();
		view.setTypeface(current != null && current.isBold() ? sTypefaceBold : sTypefaceRegular);
	}

	/** setReaderThemeFontForView for every TextView inside the group, at any depth. */
	public static void setReaderThemeFontForAllTextViewsOfGroup(ViewGroup group)
	{
		for (int i = 0; i < group.getChildCount(); i++)
		{
			View child = group.getChildAt(i);
			if (child instanceof TextView)
			{
				setReaderThemeFontForView((TextView) child);
			}
			else if (child instanceof ViewGroup)
			{
				setReaderThemeFontForAllTextViewsOfGroup((ViewGroup) child);
			}
		}
	}
}
