/*
 * Collects a username, password and vendor choice and drives an RMSDK activation workflow held in
 * the native handle awHandle. A press on Activate, or startOpenBookActivation, calls
 * startActivation, which creates a workflow bound to an ActivationWorkflowCallback. The SDK then
 * reports states to invoke, which answers credential prompts through continueActivation, shows
 * progress and error dialogs, and on a final state releases the handle and reports a finish code
 * to the ActivationDelegate. Flags such as isActivating, isAuthorizing and activateButtonPressed
 * are shared between the UI thread, the RMSDK executor and the callback. The vendor spinner reads
 * VendorID through VendorItemListAdapter and loads the full list on first touch, with the result
 * coming back through onSuccess or onError.
 */
package com.adobe.reader.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.adobe.reader.ReaderApp;
import com.adobe.reader.rmsdk.RMSDKWrapperCallbackParam;
import com.adobe.reader.rmsdk.RMSDK_API;
import com.adobe.reader.rmsdk.Types;
import com.adobe.reader.utils.MulticastDelegate;
import com.adobe.reader.utils.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.ref.WeakReference;
import java.util.List;

import no.quarivik.ebok.R;
import no.quarivik.ebok.util.HLog;

/**
 * The UI for a user entering their activation credentials
 * 
 */
public class AuthorizationFragment extends Fragment implements VendorIDDelegate
{
	/**
	 * Receives the outcome of a workflow. Every call in this fragment passes false for
	 * bIsDeviceNowActivated, and passes true for bShowErrorDialog only when the activation is not
	 * for an open book.
	 */
	public interface ActivationDelegate 
	{
		public abstract void activationCallbackWithError(String errorMessage, boolean bIsDeviceNowActivated, boolean bShowErrorDialog, ACTIVATION_CODE finishCode);
	}
	
	public static final String TAG = "ARK.[AuthFragment]";
	
	/**
	 * ACT_LINK_ACCOUNTS_SUCCESS replaces ACT_SUCCESS only when the link-all-accounts workflow
	 * reaches AS_DONE.
	 */
	public enum ACTIVATION_CODE
	{
		ACT_SUCCESS,
		ACT_FAILED,
		ACT_LINK_ACCOUNTS_SUCCESS,
	}
	
/**
 * When this or mActivationforOpenBook is true, success and error end by finishing the host
 * activity. Otherwise they pop the back stack and show dialogs.
 */
public boolean mbIsActvationPartOfFulfillment = false;
	
	public boolean mActivationforOpenBook = false;
	
	/**
	 * Supplies the user id sent back when the workflow reaches AS_CHECK_LINK_ACCOUNTS. Only
	 * startOpenBookActivation sets it.
	 */
	private Activation.OpenBookError mOpenBookError = null;
	
	/**
	 * Set by the Activate button and consumed by continueActivation, which returns early while it
	 * is false. A credential prompt from the SDK is therefore answered only after the user presses
	 * Activate.
	 */
	private boolean activateButtonPressed = false;
	
	/**
	 * True from the start of a workflow until a final state. It decides whether a button press
	 * continues the current workflow or starts a new on-demand one.
	 */
	private boolean isActivating = false;
	
	/**
	 * Counts the credential prompts in the current workflow. Any prompt after the first means the
	 * last credentials were rejected, so the incorrect-credentials dialog is shown.
	 */
	private int numberofActivationAttempts = 0;
	
	/**
	 * Guards startActivation against a second workflow. It is cleared by showActivationSuccess, by
	 * AS_FAILED or AS_DONE, and by a missing handle at AS_NEED_ACTIVATION.
	 */
	private boolean isAuthorizing = false;
	
	private TextView txtUserName         = null;
	private TextView txtPassword         = null;
	private Spinner  lstVendorIds        = null;
	private TextView usernameLabel		 = null;
	private TextView passwordLabel		 = null;
	private ProgressDialog mProgressDialog = null;
	private ActivationDelegate mActiovationDelegate = null;
	/**
	 * Starts as ACT_FAILED, so onBackPressed reports a failure until some success code is
	 * recorded.
	 */
	private ACTIVATION_CODE mFinishCode = ACTIVATION_CODE.ACT_FAILED ;
	private String mCurrentError = null;
	/**
	 * Picks the progress message and decides whether a successful AS_DONE becomes
	 * ACT_LINK_ACCOUNTS_SUCCESS.
	 */
	private Types.ACTIVATION_WORKFLOWS mCurrentWorkflow = Types.ACTIVATION_WORKFLOWS.AW_ON_DEMAND ;
	
	/**
	 * Built with this fragment as its VendorIDDelegate, so vendor-list loading reports back to
	 * onSuccess and onError.
	 */
	VendorItemListAdapter vendorItemListAdapter = new VendorItemListAdapter (this);
	
	//Error reported by RMSDK wrapper
	private boolean mErrorInFulfillment = false;
	
	/**
	 * Set last in onViewCreated. startOpenBookActivation polls it before starting a workflow.
	 */
	private boolean mbActivityReady = false;
	
	/**
	 * Applied to the username field only in onViewCreated, so it must be set before the view is
	 * created.
	 */
	private String mUserNameFieldText;
	
	AlertDialog.Builder mDialog;
	
	public void setActivationDelegate(ActivationDelegate delegate)
		{
		this.mActiovationDelegate = delegate ;
		}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	    {
	    super.onConfigurationChanged(newConfig);
	    }
	
	/**
	 * Reports to the delegate only while mFinishCode is still ACT_FAILED. Once any success code is
	 * recorded, backing out reports nothing.
	 */
	public void onBackPressed ()
		{
		if(this.mActiovationDelegate != null && mFinishCode == ACTIVATION_CODE.ACT_FAILED)
			{
			mActiovationDelegate.activationCallbackWithError(null, false, (mActivationforOpenBook == false), mFinishCode);
			}
		
		}
	private void finishCurrentActivity()
		{
		Activity actvity = getActivity();
		if(actvity != null)
			actvity.finish();
		}
	
	/**
	 * Runs on the UI thread from the AS_SHOW_SUCCESS handler. It clears the workflow flags and
	 * counter, forces a fresh read of the activation records, and closes the progress dialog. For
	 * a standalone activation it then shows a confirmation dialog, and OK leaves the screen.
	 */
	private synchronized void showActivationSuccess()
		{
		isActivating = false;
		isAuthorizing = false;
		numberofActivationAttempts = 0;
		
		//Just to force update the cache from DRM server
		Activation.getComputerActivationRecords(true);

		if( mProgressDialog != null && mProgressDialog.isShowing() )
			{
			mProgressDialog.dismiss();
			}
		
		if((mbIsActvationPartOfFulfillment == false) && (mActivationforOpenBook == false))
			{
			Drawable alerticon = getResources().getDrawable(R.drawable.infoicon);
		    // An alpha of 138 out of 255 draws the icon at about 54% opacity.
		    alerticon.setAlpha(138);
			mDialog = new AlertDialog.Builder(getActivity());
			mDialog.setTitle(R.string.STRING_ACTIVATE);
			mDialog.setIcon(alerticon);
			mDialog.setMessage(R.string.STRING_DEVICE_ACTIVATED).setCancelable(false).setPositiveButton(R.string.STRING_OK , new DialogInterface.OnClickListener()
	         {
		          public void onClick(DialogInterface dialog, int which)
		          {
		        	  dialog.dismiss();
		            // The focused view supplies the window token needed to hide the soft keyboard
		            // before leaving the screen.
		            View view = getActivity().getCurrentFocus();
		            if (view != null) 
		            {  
		                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		            }
		        	  showSettingsUIFragment();
		          }
		      });
			AlertDialog alertDialog = mDialog.create();
			alertDialog.show();
			}
		}
	
	/**
	 * Returns to the entry below this fragment on the back stack. It does nothing when no fragment
	 * manager is available.
	 */
	private void showSettingsUIFragment() 
		{
		FragmentManager fragmentManager = getFragmentManager();
		if(fragmentManager != null)
			fragmentManager.popBackStack();
		}
	
	// Callback for loadVendorItems
	@Override
	public void onSuccess() 
		{
		// The result is handled on the UI thread. After refreshing the spinner, performClick opens
		// the dropdown, because the touch that started the load was consumed without opening it.
		Log.d( TAG, "loadVendorItems success" );
		ReaderApp.runOnUiThread( () -> 
			{
			if( mProgressDialog != null && mProgressDialog.isShowing() )	
				mProgressDialog.dismiss();
			// The screen may have been left while the list loaded.
			if( getView() == null )
				return;
			final Spinner lstVendorIds = (Spinner)(getView().findViewById(R.id.lstVendorIds));
	    	vendorItemListAdapter.notifyDataSetChanged();
	    	lstVendorIds.invalidate();
	    	lstVendorIds.performClick();
			} );
		}

	@Override
	public void onError(String error)
	{		
		// The spinner keeps the default list, so the next touch on it starts another load.
		if( mProgressDialog != null && mProgressDialog.isShowing() )	
			mProgressDialog.dismiss(); 
		Log.e(TAG, "loadVendorItems error: " + error);
	}

	
	/**
	 * Proceeds only after a button press and once the view exists. It clears the press flag first,
	 * so each press submits at most once. It builds the credentials from the two fields and the
	 * selected vendor's method, then sends AUA_NEXT to the waiting workflow.
	 */
	private synchronized void continueActivation ()
		{
		if (!activateButtonPressed || txtUserName == null)
			return;
		
		activateButtonPressed = false;
				
		Types.UserAuth auth = new Types.UserAuth ();
		auth.username = txtUserName.getText().toString();
		auth.password = txtPassword.getText().toString();
		auth.authprovider = ((VendorItem)lstVendorIds.getSelectedItem()).getMethod();
			
		HLog.w( TAG, "PROVIDER: " + auth.authprovider + "!" );

		if (awHandle != 0)
		{
			// With an empty field, only a dialog is shown and the workflow stays waiting.
			// isActivating is still true, so the next press comes back here.
			if(txtUserName.getText().toString().equals("") || txtPassword.getText().toString().equals("")) // Username or Password empty.
				{
				getActivity().runOnUiThread(() -> {
					Drawable alerticon = getResources().getDrawable(R.drawable.alerticon);
				    alerticon.setAlpha(138);
					mDialog = new AlertDialog.Builder(getActivity());
					mDialog.setTitle(R.string.STRING_ACTIVATE);
					mDialog.setIcon(alerticon);
					mDialog.setMessage(R.string.STRING_USERNAME_PASSWORD_INCORRECT).setCancelable(false).setPositiveButton(R.string.STRING_OK , new DialogInterface.OnClickListener()
			         {
					public void onClick(DialogInterface dialog, int which)
			          {
			           dialog.dismiss();
			          }
					});
					AlertDialog alertDialog = mDialog.create();
					alertDialog.show();
				});
				}
			else
				{
				RMSDKWrapperCallbackParam param = new RMSDKWrapperCallbackParam();
				param.objectVal = auth;
				RMSDK_API.activations_updateState(awHandle, Types.ACTIVATION_USER_ACTION.AUA_NEXT.getNumVal(), param, null);
				}
		} 
		else 
			{
				Log.e(TAG, "continueActivation(): Invalid activation workflow handle");
			}
	}
	
	
	/**
	 * Native workflow handle. Zero means no workflow is held, and resetAWHandle returns it to
	 * zero.
	 */
	private long awHandle;
		
	/**
	 * Records the workflow and marks authorization as started. It then swaps in a new native
	 * workflow whose callback drives every later step through invoke.
	 */
	private synchronized void startActivation (Types.ACTIVATION_WORKFLOWS workflow)
		{
		final int actWorkflow = workflow.getNumVal(); 
		mCurrentWorkflow = workflow ;
		if (isAuthorizing)
			throw new Error ("We are in the midst of authorizing!"); // Should never happen.
					
		isAuthorizing = true;
		// Any handle still held from an earlier run is released before the field is overwritten.
		resetAWHandle ();				
		awHandle = RMSDK_API.activations_createWorkflow (new ActivationWorkflowCallback (this));
				
		// The workflow is started only with a nonzero handle. A zero handle is logged locally and
		// to Crashlytics.
		if (awHandle != 0)
			{
			RMSDK_API.activations_startWorkflow (awHandle, actWorkflow);
			}
		else 
			{
			Log.e(TAG, "startActivation() called RMSDK_API.activations_createWorkflow, but got an invalid activation workflow handle!");
			FirebaseCrashlytics.getInstance().log("startActivation() called RMSDK_API.activations_createWorkflow, but got an invalid activation workflow handle!");
			}
		}
	
	public synchronized void startOnDemandActivation ()
		{
		isActivating = true;
		// Resetting the counter means the first credential prompt of this run shows no error
		// dialog.
		numberofActivationAttempts = 0;
		startActivation (Types.ACTIVATION_WORKFLOWS.AW_ON_DEMAND);
		}
	
	/**
	 * Must run off the main thread because it polls with Thread.sleep until the view is ready. If
	 * links are allowed and the device already has at least one activation record, the
	 * link-all-accounts workflow is used; otherwise the need-activation one. Example: disableLinks
	 * false with two records selects AW_OPEN_BOOK_LINK_ALL_ACCOUNTS, while disableLinks true
	 * always selects AW_OPEN_BOOK_NEED_ACTIVATION.
	 */
	public synchronized void startOpenBookActivation (String fingerPrint, Activation.OpenBookError openBookError, boolean disableLinks)
		{
		if (Looper.getMainLooper().getThread() == Thread.currentThread())
			{
			Log.w(TAG, "¤¤¤¤¤  We seem to call startOpenBookActivation on the main thread.  ¤¤¤¤¤  We're calling Thread.sleep() in here, so this method must always stay off of the main thread!  ¤¤¤¤¤");
			}
		mActivationforOpenBook = true;
		isActivating = true;
		mOpenBookError = openBookError ;
		Types.ACTIVATION_WORKFLOWS actWorkflow = Types.ACTIVATION_WORKFLOWS.AW_OPEN_BOOK_NEED_ACTIVATION;

		if(disableLinks == false)
			{
			List activationRecords =  Activation.getComputerActivationRecords();
			if ( activationRecords != null && activationRecords.size() > 0)
				actWorkflow = Types.ACTIVATION_WORKFLOWS.AW_OPEN_BOOK_LINK_ALL_ACCOUNTS;
			
			}
		
		if (Looper.myLooper() == Looper.getMainLooper())
		{	
			Log.e(TAG, "Error: startOpenBookActivation() should never be run on main thread");
		}
		
		// Wait until the view has been set up
		while(mbActivityReady == false)
		{
			try
			{
				Thread.sleep(1);
			}
			catch(InterruptedException e)
			{
				// Interruption is ignored, so only mbActivityReady ends the wait.
				continue;
			}
		}

		startActivation (actWorkflow);
		}

	public void setUserNameFieldText (String uname)
		{
		mUserNameFieldText = uname ;
		}
	
	/**
	 * Inflates the login layout and caches the fields and labels that continueActivation and the
	 * spinner listener read.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_login, container, false);
	
		v.setBackgroundColor(Color.WHITE);
		
		txtUserName               = (TextView)v.findViewById(R.id.txtUserName);
		txtPassword               = (TextView)v.findViewById(R.id.txtPassword);
		lstVendorIds              = (Spinner) v.findViewById(R.id.lstVendorIds);
		usernameLabel			  = (TextView)v.findViewById(R.id.lblUserName);
		passwordLabel  		  	  = (TextView)v.findViewById(R.id.lblPassword);
		
		ReaderApp.setReaderThemeFontForAllTextViewsOfGroup((ViewGroup)v);
		return v;
		}
	
	/**
	 * Wires the links, the vendor spinner and the Activate button. mbActivityReady is set last, so
	 * an open-book workflow starts only after these are in place.
	 */
	@SuppressWarnings("deprecation")
	@Override 
	public void onViewCreated (View view, Bundle savedInstanceState)
		{
		super.onViewCreated(view, savedInstanceState);

		setupHyperlinks();
		
		final Spinner lstVendorIds = (Spinner)(getView().findViewById(R.id.lstVendorIds));
		
		lstVendorIds.setAdapter(vendorItemListAdapter);
		lstVendorIds.setOnTouchListener(new View.OnTouchListener()
			{
		    @Override
		    public boolean onTouch(View v, MotionEvent event)
		    {
		        // A count equal to the default list's size is taken to mean the full list is not
		        // loaded yet. That touch shows progress, loads on the RMSDK executor and is
		        // consumed, so the dropdown stays shut until onSuccess opens it. A different count
		        // lets the spinner handle touches as usual.
		        if (event.getAction() == MotionEvent.ACTION_UP && lstVendorIds.getCount() == VendorID.getDefaultList().size())
		        	{
			        mProgressDialog = ProgressDialog.show(getActivity(), getString(R.string.STRING_ACTIVATE), getString(R.string.STRING_VENDORID_LIST_PROGRESS),true);
			        RMSDK_API.getExecutor().execute(() ->
			        	{
			        		vendorItemListAdapter.loadVendorItems();
			        	}); 
			        return true;
		        	}
		        	
		        return false;
		    }
			});
		
		lstVendorIds.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{

	        @Override
	        public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
	            // Any vendor other than the one named in this literal gets the vendor ID and
	            // vendor password labels.
	            if(!((VendorItem)lstVendorIds.getSelectedItem()).getName().equals("Adobe ID")) {
	            	usernameLabel.setText(R.string.STRING_VENDORID);
	            	passwordLabel.setText(R.string.STRING_VENDORPASSWORD);
	            }
	            
	            else {
	            	usernameLabel.setText(R.string.STRING_USERNAME);
	            	passwordLabel.setText(R.string.STRING_PASSWORD);
	            }
	        }

	        @Override
	        public void onNothingSelected(AdapterView<?> parent) {
	        }
	  });
		
		if (mUserNameFieldText != null)
			txtUserName.setText(mUserNameFieldText);
		
		Button btn = (Button)getView().findViewById(R.id.btnActivate);
		btn.setOnClickListener(new View.OnClickListener() 
			{					
				@Override
					public void onClick (View v) 
					{
					// Runs on the RMSDK executor, keeping workflow calls and the synchronized
					// methods off the UI thread. The flag is set before the branch, so
					// continueActivation submits in either path.
					RMSDK_API.getExecutor().execute(() ->
						{
						activateButtonPressed = true; 
						if (isActivating)
							continueActivation ();
						else
							startOnDemandActivation ();
						});
					}
				});

		mbActivityReady = true;
		}
	
	/**
	 * Closes any progress dialog when the fragment stops.
	 */
	@Override
	public void onStop()
		{
		super.onStop();
		
		if ( mProgressDialog != null )
			{
			mProgressDialog.dismiss();
			}
		}
	
	@Override
	public void onAttach(Activity activity) 
		{
		super.onAttach(activity);
		}

	/**
	 * Handles each state the SDK reports for the workflow. It uses the enclosing fragment's fields
	 * directly to update flags, dialogs, the handle and the delegate.
	 */
	class ActivationWorkflowCallback extends MulticastDelegate
		{
		public WeakReference<AuthorizationFragment> activatorWeakReference ;
		
		ActivationWorkflowCallback (AuthorizationFragment activatorImpl)
			{
			activatorWeakReference = new WeakReference<AuthorizationFragment> (activatorImpl);
			}

		@Override
		public synchronized void invoke(int state_index, long workflowHandle, Object paramObj/*RMSDKWrapperCallbackParam*/, Object paramObj2/*RMSDKWrapperCallbackParam*/)
		{
			RMSDKWrapperCallbackParam param1 = (RMSDKWrapperCallbackParam)paramObj;
			RMSDKWrapperCallbackParam param2 = (RMSDKWrapperCallbackParam)paramObj2;
			// state_index is used as an ordinal of ACTIVATION_STATE. An index outside that range
			// throws ArrayIndexOutOfBoundsException.
			Types.ACTIVATION_STATE state = Types.ACTIVATION_STATE.values()[state_index];
			Log.d(TAG,  "ActivationWorkflowCallback: state: " + state.toString() +
					", param1: " 					+ ((param1 != null) ? param1.getStringVal():" ") + 
					", param2: " 					+ ((param2 != null) ? param2.getStringVal():" ") + 
					", awHandle: "+ awHandle);
			
			// Progress states open a progress dialog on the UI thread. If an error was flagged
			// first, the flag is cleared instead, so no dialog appears after an error.
			if(state == Types.ACTIVATION_STATE.AS_SHOW_PROGRESS || state == Types.ACTIVATION_STATE.AS_SHOW_LINK_ACCOUNTS_PROGRESS)
				{
				ReaderApp.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
							{
								synchronized (this)
									{
									if(mErrorInFulfillment == false)
										{
										if(getActivity() != null)
											{
											String message;
											// The link-accounts workflow shows the
											// checking-linked-accounts text; all others show the
											// activation text.
											if (mCurrentWorkflow == Types.ACTIVATION_WORKFLOWS.AW_OPEN_BOOK_LINK_ALL_ACCOUNTS)
												message = AuthorizationFragment.this.getString(R.string.STRING_CHECK_FOR_LINKED_ACCOUNTS_PROGRESS);
											else
												message = AuthorizationFragment.this.getString(R.string.STRING_ACTIVATION_PROGRESS);

											mProgressDialog = ProgressDialog.show(getActivity(), getString(R.string.STRING_ACTIVATE), message, true);
											}
										}
									else
										{
										mErrorInFulfillment = false;
										}
									}
							
							}
					
					});

				}
			
			// Stores the error text from param1, which must be non-null here, and resets the
			// counter. On the UI thread it leaves the screen the same way as success. It then
			// either hands the error to the delegate or, with no delegate, shows it in a dialog.
			if(state == Types.ACTIVATION_STATE.AS_SHOW_ERRORS)
				{
				mErrorInFulfillment = true;
				if (mProgressDialog != null)
					{
					mProgressDialog.dismiss();
					}
				
				numberofActivationAttempts = 0;
				mCurrentError = param1.getStringVal();
				ReaderApp.runOnUiThread(() ->
						{
							mFinishCode = ACTIVATION_CODE.ACT_FAILED;
							if(mErrorInFulfillment && (mProgressDialog != null) && mProgressDialog.isShowing() )
								{
								mProgressDialog.dismiss();
								mErrorInFulfillment = false;
								}
							
							if((mbIsActvationPartOfFulfillment == false) && (mActivationforOpenBook == false))
								showSettingsUIFragment ();
							else
								finishCurrentActivity();
							
							if(mActiovationDelegate != null)
								{
								mActiovationDelegate.activationCallbackWithError(mCurrentError, false, (mActivationforOpenBook == false), mFinishCode);
								}
							else
								{
								Drawable alerticon = getResources().getDrawable(R.drawable.alerticon);
								alerticon.setAlpha(138);
								mDialog = new AlertDialog.Builder(getActivity());
								mDialog.setTitle(R.string.STRING_ACTIVATE);
								mDialog.setIcon(alerticon);
								mDialog.setMessage(mCurrentError).setCancelable(false).setPositiveButton(R.string.STRING_OK , new DialogInterface.OnClickListener()
							        {
							          public void onClick(DialogInterface dialog, int which)
							          {
							           dialog.dismiss();
							          }
							         });
								AlertDialog alertDialog = mDialog.create();
								alertDialog.show();
								}
						});
				}
			
			// Any prompt after the first in this workflow shows the incorrect-credentials dialog.
			// The prompt is then counted and passed to continueActivation, which submits only if
			// Activate was pressed. Example: the first prompt sees 0, shows no dialog and becomes
			// 1; a rejection brings a second prompt that sees 1 and shows the dialog.
			if ((state == Types.ACTIVATION_STATE.AS_USER_PASSWORD) || 
				(state == Types.ACTIVATION_STATE.AS_ANON_USER_PASSWORD) ||
				(state == Types.ACTIVATION_STATE.AS_OPEN_BOOK_USER_PASSWORD)) 
				{
				if (mProgressDialog != null)
					{
					mProgressDialog.dismiss();
					}
				
				if ( numberofActivationAttempts > 0)
					getActivity().runOnUiThread(() ->
						{
							Drawable alerticon = getResources().getDrawable(R.drawable.alerticon);
							alerticon.setAlpha(138);
							mDialog = new AlertDialog.Builder(getActivity());
							mDialog.setTitle(R.string.STRING_ACTIVATE);
							mDialog.setIcon(alerticon);
							mDialog.setMessage(R.string.STRING_USERNAME_PASSWORD_INCORRECT).setCancelable(false).setPositiveButton(R.string.STRING_OK , new DialogInterface.OnClickListener()
					         {
								public void onClick(DialogInterface dialog, int which)
					          {
					           dialog.dismiss();
					          }
							});
							AlertDialog alertDialog = mDialog.create();
							alertDialog.show();
						});
				
				numberofActivationAttempts++;
				continueActivation ();
				}
			
			else if (state == Types.ACTIVATION_STATE.AS_NEED_ACTIVATION)
				{
				// Advances with AUA_NEXT and no parameters. With no handle it logs the state,
				// resets the flags and handle, and reports ACT_FAILED.
				if (awHandle != 0)
					{
					RMSDK_API.activations_updateState (awHandle, Types.ACTIVATION_USER_ACTION.AUA_NEXT.getNumVal(), null, null);
					}
				else 
					{
						Log.e(TAG, "AuthorizationFragment.ActivationWorkflowCallback: state: " + state.toString() +
								", param1: " + 	((param1 != null) ? param1.getStringVal():" ") + 
								", param2: " + 	((param2 != null) ? param2.getStringVal():" ") + 
								", awHandle: " + awHandle);
					FirebaseCrashlytics.getInstance().log("AuthorizationFragment.ActivationWorkflowCallback: state: " + state.toString() +
							", param1: " + 	((param1 != null) ? param1.getStringVal():" ") + 
							", param2: " + 	((param2 != null) ? param2.getStringVal():" ") + 
							", awHandle: " + awHandle);
					isActivating = false;
					isAuthorizing = false;
					numberofActivationAttempts = 0; 
					
					resetAWHandle ();

					if (mProgressDialog != null)
							{
							if( mProgressDialog.isShowing() )
								mProgressDialog.dismiss();
							}
					
					mFinishCode = ACTIVATION_CODE.ACT_FAILED ;
					if(mActiovationDelegate != null)
						mActiovationDelegate.activationCallbackWithError(null, false, (mActivationforOpenBook == false), mFinishCode);
					}
				}
			else if (state == Types.ACTIVATION_STATE.AS_FAILED || state == Types.ACTIVATION_STATE.AS_DONE) 
				{
				// Final states clear the flags, release the handle and close progress before
				// mapping the state to a finish code.
				isActivating = false;
				isAuthorizing = false;
				numberofActivationAttempts = 0;
				
				resetAWHandle ();
				
				if( mProgressDialog != null && mProgressDialog.isShowing() )
					mProgressDialog.dismiss();
				
				// Example: AS_DONE in the link-all-accounts workflow gives ACT_SUCCESS, which
				// becomes ACT_LINK_ACCOUNTS_SUCCESS and finishes the host activity. AS_DONE on
				// demand stays ACT_SUCCESS without finishing.
				mFinishCode = (state == Types.ACTIVATION_STATE.AS_FAILED)? ACTIVATION_CODE.ACT_FAILED : ACTIVATION_CODE.ACT_SUCCESS ;
				
				if((mCurrentWorkflow == Types.ACTIVATION_WORKFLOWS.AW_OPEN_BOOK_LINK_ALL_ACCOUNTS) && (mFinishCode == ACTIVATION_CODE.ACT_SUCCESS))
					{
					mFinishCode = ACTIVATION_CODE.ACT_LINK_ACCOUNTS_SUCCESS;
					finishCurrentActivity();
					}
				if(mActiovationDelegate != null)
					mActiovationDelegate.activationCallbackWithError(null, false, (mActivationforOpenBook == false), mFinishCode);
				}
			
			else if (state == Types.ACTIVATION_STATE.AS_SHOW_SUCCESS)
				{
				// On the UI thread, a standalone activation shows the success dialog; otherwise
				// the host activity finishes. ACT_SUCCESS is then recorded and reported.
				ReaderApp.runOnUiThread(() ->
						{
							if ((mbIsActvationPartOfFulfillment == false) && (mActivationforOpenBook == false))
								showActivationSuccess ();
							else
								finishCurrentActivity();
							
							mFinishCode = ACTIVATION_CODE.ACT_SUCCESS ;
							
							if(mActiovationDelegate != null)
								mActiovationDelegate.activationCallbackWithError(null, false, (mActivationforOpenBook == false), mFinishCode);
						});
				}
			else if(state == Types.ACTIVATION_STATE.AS_CHECK_LINK_ACCOUNTS)
				{
				// Answers with the user id from mOpenBookError, so this state requires
				// startOpenBookActivation to have set it.
				RMSDKWrapperCallbackParam par = new RMSDKWrapperCallbackParam (mOpenBookError.getUserId());
				RMSDK_API.activations_updateState(awHandle, Types.ACTIVATION_USER_ACTION.AUA_NEXT.getNumVal() , par , null);
				}
			}
		}
	
	/**
	 * Can be called repeatedly: with no handle held, it does nothing.
	 */
	private synchronized void resetAWHandle ()
		{
		if (awHandle != 0)
			{
			RMSDK_API.activations_releaseWorkflow (awHandle);
			awHandle = 0;
			}	
		}
	
	/**
	 * Reads VendorID's current list on every call, so notifyDataSetChanged after loading is enough
	 * to show the new items.
	 */
	private class VendorItemListAdapter extends BaseAdapter implements SpinnerAdapter 
		{
		VendorIDDelegate vidDelegate = null;
		boolean bVendorItemsLoaded = false;
		
		VendorItemListAdapter (VendorIDDelegate vidDelegate)
			{
			this.vidDelegate = vidDelegate;	
			}
		
		/**
		 * Without a network nothing is requested, and the delegate is told of the error.
		 */
		public void loadVendorItems ()
			{
			// Uses getActivity, so loading requires the fragment to be attached.
			Context context = getActivity().getApplication().getApplicationContext();
			if(Utils.isNetworkAvailable(context))
				VendorID.loadVendorItems (vidDelegate);
			else
				vidDelegate.onError("no network");
			}
		
		@Override
		public int getCount() 
			{
			return VendorID.getVendorItemCount();
			}

		@Override
		public Object getItem (int position) 
			{
			return VendorID.getVendorItems().get(position);
			}

		@Override
		public long getItemId (int position) 
			{
			// The position doubles as the item id.
			return position;
			}
		
		@Override 
		public View getView (int position, View view, ViewGroup parent) 
			{
			// Builds a fresh label on every call and ignores the recycled view. BaseAdapter's
			// default dropdown view also calls this method, so closed and open rows look alike: 30
			// by 20 pixel padding, 20sp text, centered.
			Context context = getActivity().getApplication().getApplicationContext();
			TextView label = new TextView(context);
			label.setText(VendorID.getVendorItems().get(position).getName());
		    label.setPadding(30, 20, 30, 20);
		    label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		    label.setTextColor(getResources().getColor(R.color.default_text_color));
		    label.setGravity(Gravity.CENTER);
		    ReaderApp.setReaderThemeFontForView(label);
	        return label;
	        }
		}
	
	/**
	 * Turns two labels into tappable links by wrapping string resources in an anchor tag and using
	 * LinkMovementMethod. It reads getView, so it runs from onViewCreated.
	 */
	private void setupHyperlinks () 
	{
		TextView lblCreateAdobeAccount = (TextView)(getView().findViewById(R.id.lblCreateAdobeAccount));
	
		lblCreateAdobeAccount.setClickable(true);
		lblCreateAdobeAccount.setMovementMethod(LinkMovementMethod.getInstance());
		String text = getString(R.string.STRING_CREATE_ACCOUNT);
		lblCreateAdobeAccount.setText(Html.fromHtml("<a href='" + AuthorizationFragment.this.getString(R.string.STRING_ADOBEIDURL) + "'>" + text + "</a>"));
		
		TextView lblForgotPassword = (TextView)(getView().findViewById(R.id.lblForgotPassword));
		
		lblForgotPassword.setClickable(true);
		lblForgotPassword.setMovementMethod(LinkMovementMethod.getInstance());
		String text1 = getString(R.string.STRING_FORGOTPASSWORD);
		lblForgotPassword.setText(Html.fromHtml("<a href='" + AuthorizationFragment.this.getString(R.string.STRING_FORGOTPASSWORDURL) + "'>" + text1 + "</a>"));
	}
}
