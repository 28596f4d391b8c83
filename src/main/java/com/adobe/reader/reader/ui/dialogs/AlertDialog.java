/*
 * Shows a one-button message dialog through static helpers: each builds an AlertDialog with the
 * alert_dialog layout, stores the title, the optional description and the OK listener, then shows
 * it. CustomDialog applies the stored text once the view exists.
 */
package com.adobe.reader.reader.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import no.quarivik.ebok.R;

public class AlertDialog extends CustomDialog
{

	public static Dialog ShowDialog (Context context, int title, int desc, View.OnClickListener listener, boolean error)
	{
		AlertDialog dlg = new AlertDialog(context);
		dlg.setTitle (title);

		dlg.mOkClickListener = listener;

		// -1 means no description, so the description view keeps the empty default text.
		if (desc != -1) {
			dlg.setDescription (desc);
		}

		dlg.show();
		return dlg;
	}

	public AlertDialog (Context context)
	{
		super(context);
	}

	@Override
	protected void initContentView()
	{
	    setContentView(R.layout.alert_dialog);
	}

	public static Dialog ShowError (Context context, int title, int desc, View.OnClickListener listener)
	{
        return ShowDialog (context, title, desc, listener, true);
	}

    public static Dialog ShowError (Context context, int title, int desc)
    {
        return ShowDialog (context, title, desc, null, true);
    }

	@Override
	public void onClick (View view)
	{
	    // The dialog is dismissed before the caller's listener runs, and a click on any other view
	    // only dismisses it.
	    if (view.getId() == R.id.okButton) {
	        dismiss();
	        if (mOkClickListener != null) {
	            mOkClickListener.onClick(view);
	        }
	    }
	    dismiss();
	}

}
