/*
 * Persists and restores per-book reading state for an EPUB3 reader. save copies the font size, the
 * margin size and the bookmark of the current page start into a ContentRecord. restore reads them
 * back, navigating to the bookmark before reapplying the font size and margins.
 */
package com.adobe.reader.reader;

import android.util.Log;

import com.adobe.reader.contentInfo.ContentRecord;
import com.adobe.reader.rmsdk.Types;

class ReadiumReaderState extends ReaderState
{
    public static final String TAG = "ARK.[ReadiumRdrState]";

    /**
     * Once set, restore skips bookmark navigation; nothing shown sets it back to false.
     */
    private Boolean mForceRestoreAtCoverPage = false;

    public ReadiumReaderState(ReadiumReader reader)
    {
        super(reader);
    }

    @Override
    public void save(ContentRecord record)
    {
        // Without a loaded reader there is no page start to bookmark, so the record is left
        // untouched.
        if (mReader.get() == null || mReader.get().isLoaded() == false) {
            Log.e(TAG, "ReadiumReaderState.save() : Reader not ready yet!!");
            return;
        }
        record.setFontSize(mFontSize);
        record.setMarginSize(mMarginSize);
        record.setLastReadBookmark(mReader.get().getNavigationController().pageStart().getBookmark());
        record.setRecordType(Types.RECORD_TYPE.EPUB3);
    }

    @Override
    public void restore(ContentRecord record)
    {
        String lastReadBookmarkString = record.lastReadBookmark();

        if (mForceRestoreAtCoverPage || lastReadBookmarkString.equals("")) {
            // Stay at the cover page
        } else {
            mReader.get().getReaderNavigation().navigateToBookmark(lastReadBookmarkString);
        }

        mReader.get().setFontSize(record.getFontSize());
        mReader.get().setMargins(record.getMarginSize());
    }

    public void forceRestoreAtCoverPage()
    {
        mForceRestoreAtCoverPage = true;
    }
}
