/*
 * Connects the deauthorization screen to a native deactivation workflow: it creates the workflow
 * once with a callback, starts erasing an activation through it, and maps each reported state to
 * UI calls on the fragment. The fragment is held through a weak reference, so once it is gone the
 * error and success views are skipped, but the default-user update on success still runs.
 * removeActivation passes whichever workflow handle is held, and that handle stays zero until
 * createDeactivationWorkflow has run.
 */
package com.adobe.reader.deauthorization;

import android.content.Context;

import com.adobe.reader.ReaderApp;
import com.adobe.reader.activation.Activation;
import com.adobe.reader.rmsdk.RMSDK_API;
import com.adobe.reader.rmsdk.Types;
import com.adobe.reader.utils.MulticastDelegate;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import no.quarivik.ebok.R;

public class DeauthorizationController
{
	public DeauthorizationController(DeauthorizationFragment deauthFragment)
	{
		mDeauthFragment = new WeakReference<>(deauthFragment);
	}

	/**
	 * The zero check makes repeat calls reuse one workflow and one callback object.
	 */
	public void createDeactivationWorkflow()
	{
		if (mDeactivationWorkflowHandle == 0)
		{
			mDeactivationWorkflowHandle = RMSDK_API.activations_createDeactivationWorkflow(0,
					new DeactivationWorkflowCallback());
		}
	}

	/**
	 * Returns the native return code of the request; outcome states are reported separately
	 * through DeactivationWorkflowCallback.
	 */
	public int removeActivation(String userId, String password, String authProvider, String username)
	{
		return RMSDK_API.activations_eraseComputerActivations_new(mDeactivationWorkflowHandle,
			userId, password, authProvider, username);
	}

	class DeactivationWorkflowCallback extends MulticastDelegate
	{
		@Override
		public void invoke(int state, long userId, Object extraState, Object error)
		{
			// state is used as an ordinal into DEACTIVATION_STATE, so a value outside its range
			// throws ArrayIndexOutOfBoundsException.
			Types.DEACTIVATION_STATE deactivationState = Types.DEACTIVATION_STATE.values()[state];
            Context context = ReaderApp.getAppContext();
			DeauthorizationFragment fragment = mDeauthFragment.get();

			switch (deactivationState)
			{
				case DS_PASSWORD_ERROR:
					if (fragment != null) fragment.displayError(context.getString(R.string.STRING_DEAUTH_PASSWORD_ERROR));
					break;
				case DS_RECORD_ERROR:
					if (fragment != null) fragment.displayError(context.getString(R.string.STRING_DEAUTH_RECORD_ERROR));
					break;

				case DS_NETWORK_ERROR:
					if (fragment != null) fragment.displayError(context.getString(R.string.STRING_DEAUTH_NETWORK_ERROR));
					break;

				case DS_FAILED:
					if (fragment != null) fragment.displayError(context.getString(R.string.STRING_DEAUTH_GENERIC_ERROR));
					break;

				case DS_SUCCESS:
					if (fragment != null) fragment.displaySuccessView();
					// the first remaining non-anonymous record becomes the default user
					ArrayList<Activation.Record> nonAnonRecords = Activation.getComputerActivationNonAnonRecords(true);
					// When no non-anonymous record remains, the default user is cleared to null.
					if (nonAnonRecords.size() == 0)
					{
						Activation.setComputerDefaultUserId(null);
					}
					else
					{
						Activation.setComputerDefaultUserId(nonAnonRecords.get(0).getUserId());
					}
					break;

				default:
					break;
			}
		}
	}

	private WeakReference<DeauthorizationFragment> mDeauthFragment;
	private Types.DEACTIVATION_STATE mState;
	private long mDeactivationWorkflowHandle;
}
