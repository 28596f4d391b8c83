/*
 * Keeps the reader's current reading mode and the CustomTheme built for it, and hands that theme
 * to the main activity whenever the mode changes. getTheme builds the theme lazily from the mode
 * number stored in AppStates, and setReadingMode replaces it only on a real change. Both the mode
 * and the theme stay null until one of those two methods has run.
 */
package com.adobe.reader.reader.ui.theme;

import android.util.Log;

import com.adobe.reader.AppStates;
import com.adobe.reader.ReaderMainActivity;

import java.lang.ref.WeakReference;

public class ReadingModeManager {

    /**
     * numVal holds the same integers 0, 1 and 2 that getTheme reads back from AppStates.
     */
    public enum READING_MODES {
        DayMode(0), NightMode(1), SepiaMode(2);

        private int numVal;

        private READING_MODES(int val) {
            numVal = val;
        }

        public int getNumVal() {
            return numVal;
        }

    }

    public static final String TAG = "ARK.[ReadingModeMngr]";

    /**
     * Stays null until getTheme or setReadingMode creates a theme, so the getter is the way to
     * reach it.
     */
    private CustomTheme mCustomTheme = null;
    private READING_MODES mCurrentReadingMode;

    /**
     * A weak reference, so the manager does not keep the activity alive by itself.
     */
    WeakReference<ReaderMainActivity> mReaderMainActivity;

    public ReadingModeManager(ReaderMainActivity activity) {
        mReaderMainActivity = new WeakReference<ReaderMainActivity>(activity);
    }

    public READING_MODES getReadingMode() {
        return mCurrentReadingMode;
    }

    /**
     * Picking the mode already set does nothing: no new theme is built and the activity is not
     * called. Before any theme exists the current mode is null, so the first call always switches.
     */
    public void setReadingMode(READING_MODES readingMode) {
        if (mCurrentReadingMode != readingMode) {
            mCurrentReadingMode = readingMode;

            // Reading mode has been switched. Create a new theme according to new reading mode.
            switch (mCurrentReadingMode) {
                case DayMode:
                    mCustomTheme = new DayModeTheme();
                    break;
                case NightMode:
                    mCustomTheme = new NightModeTheme();
                    break;
                case SepiaMode:
                    mCustomTheme = new SepiaTheme();
                    break;
                default:
                    Log.e(TAG, "Error in setReadingMode(): Invalid theme value.");
                    break;
            }

        	// Goes through getTheme, which returns the theme just built because mCustomTheme is no
        	// longer null.
        	mReaderMainActivity.get().setReadingModeTheme(getTheme());
        }
    }

    /**
     * If AppStates holds a value other than 0, 1 or 2, neither field is set and null is returned,
     * so the next call reads AppStates again.
     */
    public CustomTheme getTheme() {
        // Set the default custom theme.
        if (mCustomTheme == null) {
            int readingMode = AppStates.sharedAppStates().getReadingMode();
            switch (readingMode) {
                case 0: // Day mode
                    mCurrentReadingMode = READING_MODES.DayMode;
                    mCustomTheme = new DayModeTheme();
                    break;
                case 1: // Night mode
                    mCurrentReadingMode = READING_MODES.NightMode;
                    mCustomTheme = new NightModeTheme();
                    break;
                case 2: // Sepia
                    mCurrentReadingMode = READING_MODES.SepiaMode;
                    mCustomTheme = new SepiaTheme();
                    break;
            }
        }
        return mCustomTheme;
    }

}
