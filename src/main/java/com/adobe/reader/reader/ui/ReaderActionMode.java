/*
 * Action mode callback that rebuilds the menu from scratch on each prepare and reports item clicks
 * and the end of the mode to an ActionModeHandler supplied by its creator. The page layout goes to
 * the base ContextActionModeCallback, either through its constructor or through its
 * mRMSDKPageLayout field, and each override calls the base before the handler.
 */
package com.adobe.reader.reader.ui;

import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.adobe.reader.ReaderApp;
import com.adobe.reader.reader.ReaderBase;

public class ReaderActionMode extends ContextActionModeCallback
{
    private ActionModeHandler mActionHandler = null;
    private ReaderBase mReader;

    public ReaderActionMode(
            ActionModeHandler actionModeHandler, RMSDKPageLayout pageView)
    {
        super(pageView);
        // The handler must be non-null, because onActionItemClicked and onDestroyActionMode call
        // it without a check.
        mActionHandler = actionModeHandler;
    }

    public void setPageLayout(RMSDKPageLayout pageView)
    {
        mRMSDKPageLayout = pageView;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
        // Returning true lets the mode be created; menu items are filled in onPrepareActionMode.
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
        // Refresh the reference to the reader this action mode is attached to
        mReader = ReaderApp.getReader();

        if (mReader == null)
            Log.w("ARK.[CAMCallback]", "ReaderActionMode.onPrepareActionMode just made its mReader object null ...");

        // Clearing before calling the base stops items from an earlier prepare from piling up,
        // leaving only what the base adds.
        menu.clear();

        super.onPrepareActionMode(mode, menu);
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
        super.onActionItemClicked(mode, item);
        // The handler's result decides whether the click counts as consumed; the base's result is
        // ignored.
        return mActionHandler.onItemClicked(item);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
        super.onDestroyActionMode(mode);
        mActionHandler.onDestroyActionMode();
    }

    public interface ActionModeHandler
    {
        boolean onItemClicked(MenuItem item);

        void onDestroyActionMode();
    }
}
