package com.adobe.reader;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The reader layer's saved settings: reading mode (0 day, 1 night, 2 sepia), the default
 * activated user and the auto-download flag. Kept in the app's shared preferences, so they last
 * between runs.
 */
public class AppStates
{
	private static final String PREFERENCES_NAME = "readerAppStates";
	private static final String KEY_READING_MODE = "readingMode";
	private static final String KEY_DEFAULT_ACTIVATED_USER_ID = "defaultActivatedUserID";
	private static final String KEY_AUTO_DOWNLOAD_ENABLED = "isAutoDownloadEnabled";

	private static AppStates sSharedAppStates;

	private final SharedPreferences mPreferences;

	private AppStates(Context context)
	{
		mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The one instance, made on first use from the application context.
	 */
	public static synchronized AppStates sharedAppStates()
	{
		if (sSharedAppStates == null)
			sSharedAppStates = new AppStates(ReaderApp.getAppContext());
		return sSharedAppStates;
	}

	/**
	 * Day mode (0) until a mode is saved.
	 */
	public int getReadingMode()
	{
		return mPreferences.getInt(KEY_READING_MODE, 0);
	}

	public void setReadingMode(int readingMode)
	{
		mPreferences.edit().putInt(KEY_READING_MODE, readingMode).apply();
	}

	/**
	 * Null when no user is the default.
	 */
	public String getDefaultActivatedUserID()
	{
		return mPreferences.getString(KEY_DEFAULT_ACTIVATED_USER_ID, null);
	}

	/**
	 * Null removes the default user.
	 */
	public void setDefaultActivatedUserID(String userID)
	{
		if (userID == null)
			mPreferences.edit().remove(KEY_DEFAULT_ACTIVATED_USER_ID).apply();
		else
			mPreferences.edit().putString(KEY_DEFAULT_ACTIVATED_USER_ID, userID).apply();
	}

	/**
	 * Off until switched on.
	 */
	public boolean getIsAutoDownloadEnabled()
	{
		return mPreferences.getBoolean(KEY_AUTO_DOWNLOAD_ENABLED, false);
	}

	public void setIsAutoDownloadEnabled(boolean enabled)
	{
		mPreferences.edit().putBoolean(KEY_AUTO_DOWNLOAD_ENABLED, enabled).apply();
	}
}
