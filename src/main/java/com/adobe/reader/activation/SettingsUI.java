package com.adobe.reader.activation;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.adobe.reader.deauthorization.DeauthorizationFragment;

import no.quarivik.ebok.R;

/**
 * The reader's settings screen: SettingsUIFragment, and the authorization or deauthorization
 * fragment it swaps in, in R.id.settings_container.
 */
public class SettingsUI extends AppCompatActivity
{
	private DeauthorizationFragment mDeauthFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reader_layer_settings);

		if (savedInstanceState == null)
		{
			getSupportFragmentManager().beginTransaction()
					.add(R.id.settings_container, new SettingsUIFragment())
					.commit();
		}
	}

	public void setDeauthFragment(DeauthorizationFragment deauthFragment)
	{
		mDeauthFragment = deauthFragment;
	}

	/**
	 * android:onClick of the deauthorization view's check box (an XML onClick reaches the
	 * activity, not the fragment).
	 */
	public void onCheckboxClicked(View view)
	{
		if (mDeauthFragment != null)
			mDeauthFragment.onCheckboxClicked(view);
	}
}
