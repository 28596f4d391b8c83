/*
 * Screen for removing this device's authorization. The user picks an authorized name in a spinner,
 * then either ticks the local-erase checkbox or enters a password, and presses continue. The local
 * path confirms and then calls Activation.eraseComputerActivations directly. The password path
 * confirms and then passes user id, password, provider and username to DeauthorizationController,
 * whose callback reports back through displayError or displaySuccessView. Errors are stored in
 * mError and shown by detaching and reattaching the fragment tagged "DeauthFragment", which
 * re-runs onCreateView. Each dialog is built on first use and reused after that.
 */
package com.adobe.reader.deauthorization;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.adobe.reader.ReaderApp;
import com.adobe.reader.activation.Activation;
import com.adobe.reader.rmsdk.Types;

import java.util.ArrayList;

import no.quarivik.ebok.R;

public class DeauthorizationFragment extends Fragment
{

	/**
	 * Set from getActivity in onCreate. It serves as the dialog builder context and is cast to
	 * Activity in hideKeyboard.
	 */
	private Context mContext;
	private Spinner mUserIdSpinner;
	/**
	 * Kept on the fragment instance, so it survives reloadView, and onCreateView writes it into
	 * the new error view.
	 */
	private String mError = "";
	private String mPassword;
	/**
	 * The spinner's selected text, passed on as the username only for providers other than the one
	 * compared by name in deauthorize.
	 */
	private String mUsername;

	private TextView mErrorView;
	/**
	 * The name list is loaded once when the adapter is created, and reloadView keeps the same
	 * fragment, so a reload does not refresh it.
	 */
	VendorItemListAdapter listAdapter = new VendorItemListAdapter();

	private AlertDialog mErasedDialog;
	private AlertDialog mWithoutPasswdDialog;
	private AlertDialog mConfirmationDialog;
	private AlertDialog mSuccessDialog;
	private View mDeauthView = null;
	private DeauthorizationController mController;

	/**
	 * The controller holds only a weak reference back to this fragment.
	 */
	public DeauthorizationFragment()
	{
		mController = new DeauthorizationController(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mContext = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		View rootView = inflater.inflate(R.layout.deauthorization_view, container, false);

		// Must run before the continue handler can read mUserIdSpinner.
		populateSpinner(rootView);
		Button contBtn = rootView.findViewById(R.id.continueBtn);
		Button cancelBtn = rootView.findViewById(R.id.cancelBtn);
		mErrorView = rootView.findViewById(R.id.passwordError);
		// Shows any message stored before a reload.
		mErrorView.setText(mError);

		EditText passwordEditText = (EditText) rootView.findViewById(R.id.userPassword);
		passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Clears only the shown text; mError keeps its value and appears again on the next
				// reload.
				if (hasFocus)
					mErrorView.setText("");
			}
		});

		contBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				mPassword = ((EditText) rootView.findViewById(R.id.userPassword)).getText().toString();

				mUsername = mUserIdSpinner.getSelectedItem().toString();
				// When ticked, the password is ignored entirely. When unticked, an empty password
				// shows an error without opening any dialog.
				boolean isLocalDeauth = ((CheckBox) rootView.findViewById(R.id.checkbox_password)).isChecked();
				if (isLocalDeauth)
				{
					deauthorizeWithoutPassword();
				}
				else if (mPassword.length() == 0)
				{
					mError = getString(R.string.STRING_DEAUTH_PASSWORD_ERROR);
					showError();
				}
				else
				{
					showConfirmationDialog();
				}
			}

		});

		cancelBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showSettingsUIFragment();
			}
		});
		// Kept so onCheckboxClicked can reach the spinner and password field.
		mDeauthView = rootView;
		ReaderApp.setReaderThemeFontForAllTextViewsOfGroup((ViewGroup) rootView);
		return rootView;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Called from the controller callback. The message is stored first so the rebuilt view picks
	 * it up.
	 */
	public void displayError(String err)
	{
		mError = err;
		reloadView();
	}

	private void populateSpinner(View rootView)
	{
		mUserIdSpinner = (Spinner) rootView.findViewById(R.id.vendorSpinner);
		mUserIdSpinner.setAdapter(listAdapter);
	}

	private class VendorItemListAdapter extends BaseAdapter implements SpinnerAdapter
	{
		private ArrayList<String> mList = Activation.getAuthorizedUserNames();

		@Override
		public int getCount()
		{
			return mList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new TextView is built on every call and convertView is not reused. BaseAdapter's
			// default getDropDownView also calls this, so the dropdown rows look the same.
			TextView spinnerItemView = new TextView(getActivity().getApplication().getApplicationContext());
			spinnerItemView.setText((String) getItem(position));

			// The padding is in raw pixels, while the text size below is in sp.
			int horizontalPadding = 30;
			int verticalPadding = 20;
			spinnerItemView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
			spinnerItemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			spinnerItemView.setTextColor(getResources().getColor(R.color.default_text_color));
			spinnerItemView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			ReaderApp.setReaderThemeFontForView(spinnerItemView);
			return spinnerItemView;
		}
	}

	private void showError()
	{
		mErrorView.setText(mError);
	}

	private void deauthorizeWithoutPassword()
	{
		if (mWithoutPasswdDialog == null)
		{
			buildWithoutPasswdDialog();
		}
        mWithoutPasswdDialog.show();
        // AlertDialog buttons exist only after show, so they are restyled here rather than in the
        // builder.
        Button button = mWithoutPasswdDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setSingleLine(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        Button button1 = mWithoutPasswdDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        button1.setSingleLine(false);
        button1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
	}

	private void showConfirmationDialog()
	{
		if (mConfirmationDialog == null)
		{
			buildConfirmationDialog();
		}
		mConfirmationDialog.show();
	}

	private void buildWithoutPasswdDialog()
	{
		Drawable icon = getResources().getDrawable(R.drawable.alerticon);
		// 138 out of 255, so the icon is drawn partly transparent.
		icon.setAlpha(138);
		mWithoutPasswdDialog = new AlertDialog.Builder(mContext).setIcon(icon)
				.setTitle(getString(R.string.CONFIRM_DEAUTHORIZATION_LOCAL))
				.setMessage(getString(R.string.DEAUTH_LOCAL_DESC))
				.setPositiveButton(getString(R.string.ERASE_AUTHORIZATION_LOCALLY),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// Erases locally at once, with no network workflow, then shows the
								// erased-info dialog.
								Activation.eraseComputerActivations();
								displayErasedInfoDialog();
							}
						})
				.setNegativeButton(getString(R.string.STRING_CANCEL), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
					}
				}).create();
	}

	private void buildConfirmationDialog()
	{
		Drawable icon = getResources().getDrawable(R.drawable.alerticon);
		icon.setAlpha(138);
		mConfirmationDialog = new AlertDialog.Builder(mContext).setIcon(icon)
				.setTitle(getString(R.string.CONFIRM_DEAUTHORIZATION))
				.setMessage(getString(R.string.CONFIRM_DEAUTHORIZATION_DESC))
				.setPositiveButton(getString(R.string.ERASE_AUTHORIZATION), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						deauthorize();
					}
				})
				.setNegativeButton(getString(R.string.STRING_CANCEL), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
					}
				}).create();

	}

	/**
	 * Pops the back stack to leave this screen; does nothing when no manager is available.
	 */
	private void showSettingsUIFragment()
	{
		FragmentManager manager = getFragmentManager();
		if(manager != null)
			manager.popBackStack();
	}

	private void hideKeyboard()
	{
		// Does nothing when no view has focus.
		View view = ((Activity) mContext).getCurrentFocus();
		if (view != null)
		{
			InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	private void buildErasedDialog()
	{
		Drawable icon = getResources().getDrawable(R.drawable.infoicon);
		icon.setAlpha(138);
		mErasedDialog = new AlertDialog.Builder(mContext).setIcon(icon)
				.setTitle(getString(R.string.STRING_DEAUTH_SUCCESS)).setMessage(getString(R.string.DEAUTH_ERASED_DESC))
				.setPositiveButton(getString(R.string.STRING_OK), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						hideKeyboard();
						showSettingsUIFragment();
					}
				}).create();
	}

	private void buildSuccessDialog()
	{
		Drawable icon = getResources().getDrawable(R.drawable.infoicon);
		icon.setAlpha(138);
		// Not cancelable, so only OK closes it, and OK also leaves the screen.
		mSuccessDialog = new AlertDialog.Builder(mContext).setIcon(icon)
				.setTitle(getString(R.string.STRING_DEAUTH_SUCCESS)).setMessage(getString(R.string.DEAUTH_SUCCESS_DESC))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.STRING_OK), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						hideKeyboard();
						showSettingsUIFragment();
					}
				}).create();

	}

	public void displaySuccessView()
	{
		if (mSuccessDialog == null)
		{
			buildSuccessDialog();
		}
		mSuccessDialog.show();
	}

	private void goBackToLibraryView()
	{
		FragmentManager manager = getFragmentManager();
		Fragment frag = manager.findFragmentByTag("DeauthFragment");
		getActivity().getSupportFragmentManager().beginTransaction().remove(frag).commit();
		getActivity().onBackPressed();
	}

	/**
	 * Ticking disables the spinner and password field, matching the continue handler, which
	 * ignores both when ticked.
	 */
	public void onCheckboxClicked(View v)
	{
		boolean checked = ((CheckBox) v).isChecked();
		if (v.getId() == R.id.checkbox_password)
		{
			if (checked)
			{
				mDeauthView.findViewById(R.id.vendorSpinner).setEnabled(false);
				mDeauthView.findViewById(R.id.userPassword).setEnabled(false);
			}
			else
			{
				mDeauthView.findViewById(R.id.vendorSpinner).setEnabled(true);
				mDeauthView.findViewById(R.id.userPassword).setEnabled(true);
			}
		}
	}

	private void displayErasedInfoDialog()
	{
		if (mErasedDialog == null)
		{
			buildErasedDialog();
		}
		mErasedDialog.show();
	}

	private void deauthorize()
	{

		// An empty list means no account needs a remote deactivation, so only a local erase is
		// done.
		ArrayList<Activation.Record> activations = Activation.getComputerActivationNonAnonRecords(false);

		if (activations.size() == 0)
		{
			Activation.eraseComputerActivations();
			displayErasedInfoDialog();
		}
		else
		{
			// Created on the first deauthorize and reused on later attempts.
			mController.createDeactivationWorkflow();

			// The spinner position indexes the activation records, so the spinner's name list and
			// this list must be in the same order.
			final int index = mUserIdSpinner.getSelectedItemPosition();
			final String userId = activations.get(index).getUserId();
			final String authProvider = activations.get(index).getAuthProvider();
			String username = null;
			// The username is sent only for other providers; for the one compared here it stays
			// null.
			if (!authProvider.equals("AdobeID"))
			{
				username = mUsername;
			}

			// Only an immediate non-success code is handled here; a success screen comes later
			// through displaySuccessView.
			int ret = mController.removeActivation(userId, mPassword, authProvider, username);
			if (ret != Types.RET_CODE.SUCCESS.getNumVal())
			{

				mError = getString(R.string.STRING_DEAUTH_GENERIC_ERROR);
				reloadView();
			}

		}
	}

	/**
	 * Detaching and reattaching in one transaction tears down and rebuilds the view, re-running
	 * onCreateView. The lookup needs the fragment to have been added with the tag
	 * "DeauthFragment".
	 */
	private void reloadView()
	{
		FragmentManager manager = getFragmentManager();
		Fragment frag = manager.findFragmentByTag("DeauthFragment");
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.detach(frag);
		ft.attach(frag);
		ft.commit();
	}
}
