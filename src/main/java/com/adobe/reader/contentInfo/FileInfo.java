/*
 * Holds what a list entry needs for one book or file: title, path, author, thumbnail and flags. An
 * entry built from a ContentRecord takes every field from the record and counts as supported. An
 * entry built from a bare File gets its support and ACSM flags from the record type of the path,
 * with no record or author. Two entries are equal when their paths are equal.
 */
package com.adobe.reader.contentInfo;

import android.graphics.Bitmap;

import com.adobe.reader.rmsdk.Types;
import com.adobe.reader.utils.Utils;

import java.io.File;

public class FileInfo {
    private Bitmap mPngIcon;
    private String mAuthor;
    private String mBookPath;
    private ContentRecord mRecord;
    private String mTitle;
    private boolean mIsACSM = false;
    private boolean mIsFulfilled = false;
    private boolean mIsSyncedFromCloud = false;
    private boolean mIsSupported = false;

    private boolean mShowUtilityFunctions;

    /**
     * A null record leaves every field at its default: null references and all flags false.
     */
    public FileInfo(ContentRecord record) {
        setContentRecord(record);
    }
    public FileInfo(File file)
    {
        Types.RECORD_TYPE recordType = Utils.getRecordType(file.getPath());
        // Only ACSM, PDF and EPUB paths count as supported. The title is the file name, extension
        // included.
        mIsSupported = recordType.equals(Types.RECORD_TYPE.ACSM) || recordType.equals(Types.RECORD_TYPE.PDF) || recordType.equals(Types.RECORD_TYPE.EPUB);
        mIsACSM = recordType.equals(Types.RECORD_TYPE.ACSM);
        mTitle = file.getName();
        mBookPath = file.getPath();
        mRecord = null;
    }
    private void setContentRecord(ContentRecord record) {
        if (record == null) return;
        mTitle = record.title();
        mBookPath = record.contentFilePath();
        mPngIcon = record.thumbnail();
        mAuthor = record.author();
        mRecord = record;
        mIsACSM = Types.RECORD_TYPE.ACSM.equals(record.getType());
        mIsSupported = true;
        // The cloud-synced flag reads a different record property by type: isACSM for ACSM
        // records, isSynced for all others.
        if(mIsACSM){
            mIsSyncedFromCloud = record.isACSM();
        }else {
            mIsSyncedFromCloud = record.isSynced();
        }
        mIsFulfilled = record.isFulfilled();
    }

    public String getPath() {
        return mBookPath;
    }

    public ContentRecord getRecord() {
        return mRecord;
    }

    /**
     * Needs a record. Entries built from a File have a null mRecord, so this throws
     * NullPointerException for them.
     */
    public void setFavorite(String isFavorite) {
        mRecord.setIsFavourite(isFavorite);
    }
    public void setIcon(Bitmap png){
        mPngIcon = png;
    }
    public void setRecord(ContentRecord record) {
        mRecord = record;
    }

    public void setIsACSMFile(boolean isACSMFile) {
        mIsACSM= isACSMFile;
    }

    /**
     * Drops the record and bitmap references but leaves mIsACSM, mIsSupported and
     * mShowUtilityFunctions as they are.
     */
    private void close() {
        mPngIcon = null;
        mAuthor = null;
        mBookPath = null;
        mRecord = null;
        mTitle = null;
        mIsFulfilled = false;
        mIsSyncedFromCloud = false;
    }

    public Bitmap getPngIcon() {
        return mPngIcon;
    }

    public String getAuthor() {
        return mAuthor;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean ismShowUtilityFunctions() {
        return mShowUtilityFunctions;
    }

    public void setShowUtilityFunctions(boolean mShowUtilityFunctions) {
        this.mShowUtilityFunctions = mShowUtilityFunctions;
    }

    public boolean isACSM() {
        return mIsACSM;
    }

    /**
     * This entry's path must not be null, or the comparison throws NullPointerException.
     */
    @Override
    public boolean equals(Object o)
    {
        if(!(o instanceof FileInfo)) return false;
        FileInfo info = (FileInfo) o;
        return info != null && this.getPath().equals(info.getPath());
    }

    public boolean isFulfilled() {
        return mIsFulfilled;
    }

    public boolean isSynced() {
        return mIsSyncedFromCloud;
    }
    public boolean isSupported() {
        return mIsSupported;
    }
}
