/*
 * Base for the reader's dialogs that have no title bar. Subclasses pick a layout through
 * initContentView, and onCreate then fills the title and description views from stored strings,
 * wires the OK button to this object and sets the theme typefaces. Title, description, OK label
 * and OK listener can be set before show, because they are kept in fields and applied in onCreate.
 */
package com.adobe.reader.reader.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.adobe.reader.ReaderApp;

import no.quarivik.ebok.R;

public abstract class CustomDialog extends Dialog implements View.OnClickListener
{
	protected Button mOKButton;
	/**
	 * String resource id for the OK label. It is read only in setButtonClickListeners, so changing
	 * it after show does not relabel the button.
	 */
	protected int mOkButtonString = R.string.STRING_OK;
	protected CharSequence mTitle = "";
	protected CharSequence mMessage = "";
	protected View.OnClickListener mOkClickListener = null;

	CustomDialog(Context context) 
	{
		super (context);
		// Window features must be requested before any content view is set, and here the content
		// view is set later, in onCreate.
		requestWindowFeature (Window.FEATURE_NO_TITLE);
	}
	
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
        // The content view must exist before the lookups below. A setTitle or setDescription call
        // made before show found no view, so the stored title and description are applied here.
        initContentView();
	    setText (mTitle, R.id.dialog_title);
	    setText (mMessage, R.id.dialog_desc);
	    setButtonClickListeners();
	    setReaderThemeFont();
	}

    /**
     * Subclass layouts must contain dialog_title, dialog_desc and okButton, because
     * setReaderThemeFont and setButtonClickListeners use those views without null checks.
     */
    protected abstract void initContentView();

    protected void setReaderThemeFont()
	{
		Typeface Light = ReaderApp.getReaderThemeTypefaceLight ();
		Typeface Bold = ReaderApp.getReaderThemeTypefaceBold ();
		
		((TextView)findViewById(R.id.dialog_title)).setTypeface (Bold);
		((TextView)findViewById(R.id.dialog_desc)).setTypeface (Light);
		((Button)findViewById(R.id.okButton)).setTypeface (Light);		
	}
	
	/**
	 * Does nothing when no view with the id is found, so callers keep the text in a field for
	 * onCreate to apply.
	 */
	protected void setText (CharSequence text, int id)
	{
	    TextView message = (TextView)findViewById(id);
	    if (message != null) {
	        message.setText(text);
	    }
	}
	
	@Override
	public void setTitle (int id)
	{
	    mTitle = getContext().getResources().getString(id);
	    setText (mTitle, R.id.dialog_title);
	}
	
	public void setDescription (int id)
	{
	    mMessage = getContext().getResources().getString(id);
	    setText (mMessage, R.id.dialog_desc);
	}
	
	protected void setButtonClickListeners()
	{
		mOKButton = (Button)findViewById(R.id.okButton);
        mOKButton.setText(mOkButtonString);
        mOKButton.setOnClickListener (this);
	}
	
	@Override
	public void onClick (View view)
	{
	    // OK dismisses the dialog before running the listener, and every click, OK or not, ends in
	    // dismiss.
	    if (view.getId() == R.id.okButton) {
	        dismiss();
        	if (mOkClickListener != null) {
        		mOkClickListener.onClick(view);
	        }
        }
        dismiss();
	}
	
}
