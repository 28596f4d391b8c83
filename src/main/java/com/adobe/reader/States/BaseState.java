package com.adobe.reader.States;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ActionMode;

import com.adobe.reader.ReaderApp;
import com.adobe.reader.contentInfo.ContentRecord;
import com.adobe.reader.reader.BookmarkItem;
import com.adobe.reader.reader.PageCache;
import com.adobe.reader.reader.RMSDKReader;
import com.adobe.reader.reader.ReaderBase;
import com.adobe.reader.reader.TextSelection;
import com.adobe.reader.reader.ui.RMSDKBookPageView;
import com.adobe.reader.rmsdk.RMSDKWrapperCallbackParam;
import com.adobe.reader.rmsdk.Types;
import com.adobe.reader.rmsdk.async.ReaderAsyncResult;
import com.adobe.reader.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import no.quarivik.ebok.R;

/**
 * Base reader state: handles reader callbacks and async results common to all states. getState
 * returns null here, and paint and postNavigation do nothing unless a subclass overrides them.
 */
public class BaseState implements States
{
    protected final RMSDKReader mReader;
    protected TextSelection mSelection;
    protected ActionMode mActionMode = null;

    public BaseState (RMSDKReader reader)
    {
        mReader = reader;
    }

    public ReaderBase.StateID getState ()
    {
        return null;
    }

    public void paint (int bookSurfaceInfo) { }

    public void handleEvent (int msg, RMSDKWrapperCallbackParam inParam, RMSDKWrapperCallbackParam inParam1, RMSDKWrapperCallbackParam inParam2)
    {
        // msg is used as an index into MSG_TYPE.values(), so a value outside the enum range throws
        // ArrayIndexOutOfBoundsException. Message types without a case are ignored.
        switch (Types.MSG_TYPE.values()[msg])
        {
            case READER_REPORT_INTERNAL_NAVIGATION:
            {
                // If navigation is refused, the pending flag is still cleared so the reader does
                // not wait on it. Nothing is painted.
                if(!shouldHandleInternalNavigation(inParam2.doubleVal))
                {
                    mReader.getReaderNavigation().clearPendingNavigation();
                    return;
                }

                // Exact double comparison. Only a real change of position updates it and fires
                // pageNavigated.
                boolean readerHasNavigatedDocument = mReader.getReaderNavigation().currentPagePosition() != inParam2.doubleVal;

                if(readerHasNavigatedDocument)
                {
                    mReader.getReaderNavigation().setPagePosition(inParam2.doubleVal);
                    pageNavigated();
                }

                // Paint and clearing the pending flag happen even when the position did not
                // change.
                mReader.paint();
                mReader.getReaderNavigation().unsetNavigationPending();
                postNavigation();
                break;
            }

            case READER_NAVIGATE_TO_URL:
            {
                ((Activity)mReader.getContext()).runOnUiThread(() -> {

                    // this is the URL, e.g. http://www.adobe.com
                    final String url = inParam1.getStringVal();

                    // Only http, https and ftp URLs that match this pattern get a confirmation
                    // dialog. Any other link, or a null one, is dropped silently.
                    if(url != null && url.matches("\\b(https?|ftp)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]"))
                    {
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Only the positive button opens the URL. Cancel just dismisses
                                // the dialog.
                                if (which == DialogInterface.BUTTON_POSITIVE)
                                {
                                    Intent intent =new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    mReader.getContext().startActivity(intent);
                                }
                            }
                        };

                        String message = String.format(mReader.getContext().getString(R.string.STRING_OPEN_URL_MESSAGE), url);
                        AlertDialog.Builder builder = new AlertDialog.Builder(mReader.getContext());
                        builder.setMessage(message)
                                .setPositiveButton(R.string.STRING_OPEN, dialogClickListener)
                                .setNegativeButton(R.string.STRING_CANCEL, dialogClickListener)
                                .show();
                    }
                });
                break;
            }
        }
    }

    /**
     * Returns 0 when there is no reader or no content record, so no repaint is forced in that
     * case.
     */
    private int getAnnotationCnt()
    {
        ReaderBase reader = ReaderApp.getReader();
        ContentRecord record = null;
        if(reader != null)
            record = reader.getRecord();

        if(record == null)
            return 0;

        List<BookmarkItem> bookmarks = record.getBookmarks();

        return reader.getBookmarkAdapter().getAnnotationsOnCurrentPage(bookmarks).size();
    }

    @Override
    public void handleAsyncResult (ReaderAsyncResult result)
    {
        // A tag of 0 never counts as INITIALIZING here, so it falls through to the checks below.
        if (result.mTag != 0 && result.mTag == ReaderBase.StateID.INITIALIZING.getNumVal())
        {
            return;
        }

        if(result.mTag == Types.TAG.IGNORECACHING.getNumVal())
        {
            return;
        }
        else if(result.mTag == Types.TAG.AFTERCACHING.getNumVal())
        {
            // After caching, the state change and navigation updates run on the UI thread. The
            // message switch below is skipped entirely.
            ReaderApp.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if(mReader != null)
                    {
                        mReader.setState(ReaderBase.StateID.READY);
                        pageNavigated();

                        // force a repaint if annotations exist on the current page

                        if(getAnnotationCnt() > 0)
                        {
                            // The repaint needs both annotations on the page and the shouldRepaint
                            // flag. The flag is cleared afterwards so the repaint happens once.
                            if(mReader.getReaderNavigation().shouldRepaint())
                            {
                                refreshedPaint(-1);
                                if(mReader.getReaderNavigation() != null)
                                {
                                    mReader.getReaderNavigation().setShouldRepaint(false);
                                }
                            }
                        }

                        if(mReader.getReaderNavigation() != null)
                            mReader.getReaderNavigation().unsetNavigationPending();
                    }
                }
            });
            return;
        }

        switch (result.getReaderMsg())
        {
            case PAGE_CHANGED:
                mReader.paint();
                break;

            case PAINTED_SURFACE:
                // cache the rendered page, or blit a copy of it
                if(result.mTag == Types.TAG.CACHING.getNumVal())
                {
                    // A caching pass stores a compressed copy of the offscreen bitmap, keyed by
                    // the screen's beginning position.
                    PageCache.PageInfo info = new PageCache.PageInfo(Utils.compress(mReader.getOffscreenBitmap()), mReader.getScreenBeginning());
                    mReader.addPageInfoToCache(info);
                }
                else
                {
                    if(mReader.getOffscreenBitmap() != null)
                    {
                        // Blits an immutable copy, so later rendering into the offscreen bitmap
                        // does not alter what was blitted.
                        Bitmap bitmap = mReader.getOffscreenBitmap().copy(mReader.getOffscreenBitmap().getConfig(), false);
                        mReader.blit (bitmap);
                    }
                }
                break;

            case WORD_SELECTED:
            {
                // a new text selection replaces the current one
                ArrayList<RMSDKWrapperCallbackParam> outParams = result.getOutParams();
                // The previous selection is cleared and released before it is replaced.
                if(mSelection != null)
                {
                    mSelection.clearSelection();
                    mSelection.release();
                }
                // Out params: index 0 and 1 are longs, index 2 is an int[] of rectangles.
                mSelection = new TextSelection(outParams.get(0).longVal, outParams.get(1).longVal, (int[])outParams.get(2).objectVal, mReader);

                (((Activity)mReader.getContext())).runOnUiThread(() -> mActionMode = mReader.getContentView().startActionMode(null));
                break;
            }

            case SELECTION_RANGE_AVAILABLE:
            {
                // the current text selection is updated
                ArrayList<RMSDKWrapperCallbackParam> outParams = result.getOutParams();
                int[] rects = (int[]) outParams.get(2).objectVal;
                // An update with no current selection is ignored.
                if(mSelection != null)
                    mSelection.updateSelection(outParams.get(0).longVal, outParams.get(1).longVal, rects);
                break;
            }

            default:
                break;
        }
    }

    public boolean shouldHandleInternalNavigation(double pageNo)
    {
        return mReader.shouldHandleInternalNavigation(pageNo);
    }

    /**
     * Does nothing when there is no reader navigation. Page bounds are set before the navigated
     * notifications fire.
     */
    public void pageNavigated()
    {
        if(mReader.getReaderNavigation() != null)
        {
            mReader.getReaderNavigation().setPageStart(mReader.getScreenBeginning());
            mReader.getReaderNavigation().setPageEnd(mReader.getScreenEnd());
            mReader.pageNavigated(0);
            mReader.getReaderNavigation().pageNavigated(null);
            mReader.getReaderNavigation().pageNavigatedOrRefreshed(null);
            mReader.setForcedPageRefresh(false);
        }
    }

    public void refreshedPaint(int tag)
    {
        mReader.notifyRefreshedPaintBegin();
        mReader.paintToOffScreenBuffer(tag);
    }

    protected void postNavigation() { }

    /**
     * Finishes the action mode only while a selection exists. mActionMode is not reset to null.
     */
    public void onOrientationChange ()
    {
        if(mSelection != null)
        {
            finishAction();
            if(mActionMode != null)
                mActionMode.finish();
        }
    }

    /**
     * The grabber view is removed on the UI thread. mSelection is already null by the time that
     * runs.
     */
    public void clearSelection ()
    {
        if(mSelection != null)
        {
            mSelection.clearSelection ();
            mSelection.release();
            mSelection = null;
            ReaderApp.runOnUiThread(() -> {
                ((RMSDKBookPageView)mReader.getContentView()).removeTextGrabber();
            });
        }
    }

    public void finishAction ()
    {
        clearSelection();
    }

    public TextSelection getSelection ()
    {
        return mSelection;
    }

    public void setSelection (TextSelection selection)
    {
        mSelection = selection;
    }
}
