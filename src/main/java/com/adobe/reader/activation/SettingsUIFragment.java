/*
 * Shows the settings screen: it inflates the layout, fills the about title and the version label
 * from the RMSDK version call, and wires up the auto-download switch and the authorize button. The
 * switch is kept in step with both the shared AppStates flag and the RMSDK "EnableAutoDownload"
 * property. While no computer activation record exists, the switch is forced off and disabled.
 * After the view exists, updateActivationStateUI uses the same activation records to decide
 * whether the button opens the authorization screen or the deauthorization screen. Both screens
 * replace the content of settings_container through a fragment transaction on the host activity.
 */
package com.adobe.reader.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.adobe.reader.AppStates;
import com.adobe.reader.ReaderApp;
import com.adobe.reader.deauthorization.DeauthorizationFragment;
import com.adobe.reader.rmsdk.RMSDKWrapperCallbackParam;
import com.adobe.reader.rmsdk.RMSDK_API;
import com.adobe.reader.utils.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

import no.quarivik.ebok.R;

public class SettingsUIFragment extends Fragment
{
    
    /**
     * These four view fields are set in onCreateView and read by the later methods, so those
     * methods depend on onCreateView having run first.
     */
    private Button  btnAuthorize = null;
    private TextView  lblAuthorize = null;
    private SwitchCompat mAutoDownload = null;
    private TextView mAboutTitle = null;
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        View rv = inflater.inflate(R.layout.settings_fragment, container, false);
        
        btnAuthorize = (Button)rv.findViewById(R.id.btnAuthorize);
        lblAuthorize = (TextView)rv.findViewById(R.id.lblAuthorize);
        mAutoDownload = (SwitchCompat)rv.findViewById(R.id.autoDownload);
        mAboutTitle = (TextView) rv.findViewById(R.id.lblAboutReader);
        mAboutTitle.setText(String.format(getString(R.string.STRING_ABOUT_READER), getString(R.string.app_name)));
        // The checked state is set here, before addListenerOnEnableAutoDownload attaches the
        // listener, so this first setChecked does not write the flag back to AppStates or RMSDK.
        mAutoDownload.setChecked(AppStates.sharedAppStates().getIsAutoDownloadEnabled());
        setAutoDownloadSwitchText();

        TextView  lblVersion = (TextView)rv.findViewById(R.id.lblVersion);
        // The native call fills retInfo. A null string is replaced by an empty one before
        // formatting the version label.
        final RMSDKWrapperCallbackParam retInfo = new RMSDKWrapperCallbackParam();
        RMSDK_API.reader_getVersionInfo(retInfo);
        String version = retInfo.getStringVal();
        if(version == null)
            version = "";
        lblVersion.setText(String.format(getString(R.string.STRING_VERSION), version));
        setupHyperLinks(rv);
        // This runs after the switch is first set up, and it can override the checked state or
        // disable the switch when there is no activation.
        addListenerOnEnableAutoDownload();
        
        ReaderApp.setReaderThemeFontForAllTextViewsOfGroup((ViewGroup) rv);

        return rv;    
    }
    /**
     * The label names the action the next toggle would take: the disable text while checked, the
     * enable text while unchecked.
     */
    private void setAutoDownloadSwitchText()
    {
        if ( mAutoDownload.isChecked() )
        {
            mAutoDownload.setText( R.string.STRING_DISABLE_AUTODOWNLOAD );
        }
        else
        {
            mAutoDownload.setText( R.string.STRING_ENABLE_AUTODOWNLOAD );
        }
    }
    /**
     * First syncs auto-download with the activation state, then listens for user toggles. With one
     * or more activation records, the stored flag is pushed to RMSDK again as "true" or "false".
     * With a null or empty list, the flag is cleared in AppStates and RMSDK, and the switch is
     * unchecked and disabled. The listener is attached last, so the setChecked calls in this
     * method do not reach it.
     */
    public void addListenerOnEnableAutoDownload() 
    {

        List<Activation.Record> listOfComputerRecords = Activation.getComputerActivationRecords();

        if (listOfComputerRecords != null && listOfComputerRecords.size() > 0) {
            mAutoDownload.setEnabled(true);
            mAutoDownload.setChecked(AppStates.sharedAppStates().getIsAutoDownloadEnabled());
            RMSDK_API.rmsdk_setProperty("EnableAutoDownload", AppStates.sharedAppStates().getIsAutoDownloadEnabled() ? "true" : "false");
        } else {
            AppStates.sharedAppStates().setIsAutoDownloadEnabled(false);
            RMSDK_API.rmsdk_setProperty("EnableAutoDownload", "false");
            mAutoDownload.setChecked(false);
            // Called directly because no listener is attached yet to refresh the text.
            setAutoDownloadSwitchText();
            mAutoDownload.setEnabled(false);
        }
        mAutoDownload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle writes the same value to AppStates and to the RMSDK property, so the
                // two stay in agreement.
                setAutoDownloadSwitchText();
                if (isChecked) {
                    AppStates.sharedAppStates().setIsAutoDownloadEnabled(true);
                    RMSDK_API.rmsdk_setProperty("EnableAutoDownload", "true");
                } else {
                    AppStates.sharedAppStates().setIsAutoDownloadEnabled(false);
                    RMSDK_API.rmsdk_setProperty("EnableAutoDownload", "false");
                }
            }
        });
    }
    /**
     * With no network, only an OK dialog is shown and no transaction is made. Otherwise
     * AuthorizationFragment replaces settings_container, and with addToStack set, Back returns to
     * this screen.
     */
    private void showAuthorizationFragment(boolean addToStack)
    {
        if(!Utils.isNetworkAvailable(getActivity()))
        {
        	new AlertDialog.Builder(getActivity())
        	.setMessage(R.string.STRING_CONNECTION_ERROR_DETECTED)
        	.setPositiveButton(android.R.string.ok, null)
        	.show();
        	
        	return;
        }
        
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.settings_container, new AuthorizationFragment());
        if (addToStack) 
            ft.addToBackStack(null);
        ft.commit();
    }
    private void setupHyperLinks(View v)
    {
        TextView termsView = (TextView)v.findViewById(R.id.lblTerms);
        TextView privacyView = (TextView)v.findViewById(R.id.lblPrivacy);
        
        termsView.setMovementMethod(LinkMovementMethod.getInstance());
        privacyView.setMovementMethod(LinkMovementMethod.getInstance());        
        
    }
    
    /**
     * Registers the new fragment with the host activity first; the cast throws ClassCastException
     * unless that activity is a SettingsUI. The replace uses the tag "DeauthFragment", so the
     * fragment can be found by tag later.
     */
    private void showDeauthorizationUI(boolean addToBackStack)
    {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        DeauthorizationFragment deauthFrag = new DeauthorizationFragment();
        ((SettingsUI)getActivity()).setDeauthFragment(deauthFrag);
        ft.replace(R.id.settings_container, deauthFrag, "DeauthFragment");    
        if (addToBackStack) 
            ft.addToBackStack(null);
        
        ft.commit();        
        
    }    
    /**
     * Builds the activation text and the button's label and click action from the computer
     * activation records. Example: records for users A and B give the this-device heading followed
     * by the lines A and B, plus the deauthorize label. No records give the authorize-app text and
     * the authorize label, and a click then needs a network.
     */
    private void updateActivationStateUI()
    {
        String deviceList;
        String buttonLabel = getString(R.string.STRING_AUTH);

       final List<Activation.Record> activationRecords = Activation.getComputerActivationRecords();

       if (activationRecords == null || activationRecords.size() <= 0)
       {       
            deviceList = String.format(getString(R.string.STRING_AUTH_APP), getString(R.string.app_name));    

            FirebaseCrashlytics.getInstance().log("SettingsUIFragment.updateActivationStateUI. activationRecords is null or empty. We believe an AuthorizationFragment will be created ...");
       		
       		btnAuthorize.setOnClickListener(new View.OnClickListener()
       		{
       			@Override
                public void onClick(View v)
       			{
                    showAuthorizationFragment(true);                
       			}
       		});
       		
       }
       else
       {      
    	   deviceList = getString(R.string.STRING_THIS_DEVICE);
    	   
	       for (Activation.Record record : activationRecords)
	       {
	    	   deviceList += "\n" + record.getUserName();
	       }    
	       
	       buttonLabel = getString(R.string.STRING_DEAUTH);
	        
	       btnAuthorize.setOnClickListener(new View.OnClickListener()
	       {
	           @Override
	           public void onClick(View v)
	           {
	               showDeauthorizationUI(true);
	           }
	       });
	   }
             
       lblAuthorize.setText(deviceList);
       mAboutTitle.setText(String.format(getString(R.string.STRING_ABOUT_READER), getString(R.string.app_name)));
       btnAuthorize.setText(buttonLabel);
 
    }
    
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
	}
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) 
    {
    	// The activation UI is filled here because it uses the view fields that onCreateView set.
    	super.onViewCreated(view, savedInstanceState);
    	// Our code to run when view opens.   
    	updateActivationStateUI();
    }

}
