/*
 * Text-entry dialog built on CustomDialog, with an extra cancel button and an edit field. Callers
 * set the hint, input kind, field size, preset text and per-button labels and listeners before
 * show. Those values sit in fields, and onCreate applies them after the base class has inflated
 * input_dialog and wired the buttons. getInputText reads the entered text back from the live
 * field. The editor typeface is set again in onAttachedToWindow, because the base onCreate calls
 * setReaderThemeFont before setHint has looked up mInput.
 */
package com.adobe.reader.reader.ui.dialogs;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.adobe.reader.ReaderApp;

import no.quarivik.ebok.R;

public class InputDialog extends CustomDialog
{
	public enum BUTTON_TYPE { 
		OK, //!< OK button
		CANCEL //!< CANCEL button
		};

		/**
		 * Only NUMERICAL changes the edit field; the other kinds leave the layout's own input
		 * type.
		 */
		public enum INPUT_TYPE
		{
			NUMERICAL,
			STRING,
			EMAIL,
			WEBSITE,
		};

		protected Button mCancelButton;
		protected int mCancelString = R.string.STRING_CANCEL;

		String mInputString = "";
		private CharSequence mHint = "";
		private INPUT_TYPE mInputType = INPUT_TYPE.STRING;
		private View.OnClickListener mOnCancelListener;
		private EditText mInput = null;

		private float mInputFieldHeight = 0;
		private float mInputFieldWidth = 0;


		public InputDialog (Context context)
		{
			super(context);
			requestWindowFeature (Window.FEATURE_NO_TITLE);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) 
		{	
			// The base call inflates the layout and wires both buttons, and the steps below need
			// those views to exist. setHint runs first because it assigns mInput, which the later
			// steps and setReaderThemeFont use.
			super.onCreate (savedInstanceState);
			setHint();
			setInputType();
			setInputViewDimension();


			// An empty preset is skipped, so calling clearInput before show leaves the field as
			// the layout defines it.
			if (!mInputString.isEmpty())
			{
				setText(mInputString, R.id.editTextDialogUserInput);
			}
		}

		@Override
		public void onAttachedToWindow ()
		{
			super.onAttachedToWindow ();
			// Runs after onCreate, once setHint has assigned mInput, so the regular typeface
			// reaches the edit field. The call made during the base onCreate ran before that
			// assignment.
			setReaderThemeFont();
		}

		@Override
		protected void initContentView() 
		{
			setContentView (R.layout.input_dialog);
		}
		
		@Override
		protected void setReaderThemeFont()
		{
			super.setReaderThemeFont();

			Typeface Light = ReaderApp.getReaderThemeTypefaceLight ();
			Typeface Reg = ReaderApp.getReaderThemeTypefaceRegular ();

			Button cancel = (Button)findViewById(R.id.cancelButton);

			if(cancel != null)
				cancel.setTypeface(Light);

			if(mInput != null)
				mInput.setTypeface(Reg);
		}

		private void setInputType()
		{
			switch(mInputType)
			{
			case NUMERICAL: setNumericalInput();
			break;
			default: break;
			}
		}

		private void setHint()
		{
			mInput = (EditText) findViewById(R.id.editTextDialogUserInput);
			mInput.setHint(mHint);
		}

		/**
		 * If the field is not found yet, only the stored kind is kept; setInputType calls this
		 * again from onCreate once the field exists.
		 */
		public void setNumericalInput()
		{
			mInputType = INPUT_TYPE.NUMERICAL;
			mInput = (EditText) findViewById(R.id.editTextDialogUserInput);

			if(mInput != null)
			{
				mInput.setInputType(InputType.TYPE_CLASS_NUMBER);
				mInput.setRawInputType(Configuration.KEYBOARD_12KEY);
			}
		}

		/**
		 * Only stores the text, which reaches the field in onCreate, so a call after show has no
		 * visible effect.
		 */
		public void setHint(int id)
		{
			Resources res = getContext().getResources();
			mHint = res.getString(id);
		}

		/**
		 * Sizes are converted with ReaderApp.convertToPixels, and a value of 0 or less keeps the
		 * layout's size for that side.
		 */
		private void setInputViewDimension()
		{
			if(mInputFieldHeight > 0)
			{
				mInput = (EditText) findViewById(R.id.editTextDialogUserInput);
				mInput.setHeight(ReaderApp.convertToPixels(mInputFieldHeight));
			}

			if(mInputFieldWidth > 0)
			{
				mInput = (EditText) findViewById(R.id.editTextDialogUserInput);
				mInput.setWidth(ReaderApp.convertToPixels(mInputFieldWidth));
			}
		}

		/**
		 * Read only in onCreate, so it must be set before the first show.
		 */
		public void setInputHeight(int inputHeight)
		{
			mInputFieldHeight = inputHeight;
		}

		public void setInputWidth(int inputWidth)
		{
			mInputFieldWidth = inputWidth;
		}

		/**
		 * Reads the live field, so the dialog must have been shown at least once.
		 */
		public String getInputText() 
		{
			EditText input = (EditText) findViewById(R.id.editTextDialogUserInput);
			return input.getText().toString();
		}

		public void clearInput()
		{
			setInputText("");
		}

		public void setInputText(String input)
		{
			mInputString = input;
			setText(mInputString, R.id.editTextDialogUserInput);
		}

		/**
		 * id is a string resource for that button's label. Label and listener are both applied in
		 * onCreate, so calls must come before show, and a second call for the same button replaces
		 * the first.
		 */
		public void setOnClickListener (BUTTON_TYPE buttonType, int id, View.OnClickListener listener)
		{
			switch (buttonType)
			{
			case OK:
				mOkClickListener = listener;
				mOkButtonString = id;
				break;

			case CANCEL:
				mOnCancelListener = listener;
				mCancelString = id;
			    break;	
			
			default: break;
			}
		}

		@Override
		protected void setButtonClickListeners ()
		{
			super.setButtonClickListeners();
			// A caller's listener replaces this dialog's own handler, so that button no longer
			// dismisses the dialog by itself and the listener must dismiss it when needed.
			mOKButton.setOnClickListener (mOkClickListener != null? mOkClickListener : this);
			
			mCancelButton = (Button)findViewById(R.id.cancelButton);
			mCancelButton.setText(mCancelString);
			mCancelButton.setOnClickListener (mOnCancelListener != null? mOnCancelListener : this);
		}

		@Override
		public void onClick (View view)
		{
		    // Reached only for buttons that have no caller listener, and the dialog is dismissed
		    // in either case.
		    if (view.getId() == R.id.cancelButton) {
		        dismiss();
	        }
	        dismiss();
		}

}
