/*
 * Opens FolderSyncSettings with the data URI of the host's intent. It uses request code 3004, so
 * the result returns to the owning fragment's onActivityResult, and returns true to mark the click
 * as handled.
 */
package com.htc.android.mail.accountsettings;

import android.content.Intent;
import android.preference.Preference;

import com.htc.android.mail.setting.FolderSyncSettings;

class FolderSyncSettingsClickListener implements Preference.OnPreferenceClickListener 
{
	final ReceiveSendSettingFragment mOwner;
	
	FolderSyncSettingsClickListener(ReceiveSendSettingFragment owner)
	{
		mOwner = owner;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		final Intent i = new Intent(Intent.ACTION_MAIN, mOwner.activityCallback.getIntent2().getData(), mOwner.context,
                FolderSyncSettings.class);
		mOwner.startActivityForResult(i, 3004);
		return true;
	}
}
