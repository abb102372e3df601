/*
 * Shows dialog id 1008, the folder-to-sync list built by FolderSyncDialogFactory, using the
 * owner's callback hook. It returns true to mark the click as handled.
 */
package com.htc.android.mail.accountsettings;

import android.preference.Preference;

import com.htc.android.mail.util.DialogUtil;

class ShowFolderDialogClickListener implements Preference.OnPreferenceClickListener 
{
	final ReceiveSendSettingFragment mOwner;
	
	ShowFolderDialogClickListener(ReceiveSendSettingFragment owner)
	{
		mOwner = owner;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		DialogUtil.showDialogFragment(mOwner.getFragmentManager(), 1008, null, mOwner.callback);
		return true;
	}
}
