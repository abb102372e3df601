/*
 * Handles a click on a folder sync checkbox. Items with download enabled are left unchanged; for
 * other items the preference and the sync item both receive the opposite of bChecked, and a short
 * toast is shown when the new state is checked.
 */
package com.htc.android.mail.accountsettings;

import android.widget.Toast;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.R;
import com.htc.android.mail.widget.CheckboxPreference;

class FolderSyncCheckboxListener implements CheckboxPreference.OnCheckedChangeListener
{
    FolderSyncCheckboxListener(FolderSyncListFragment paramFolderSyncListFragment)
    {
    	fragment = paramFolderSyncListFragment;
    }

    @Override
	public void onCheckedChanged(CheckboxPreference preference, boolean bChecked) {
		final FolderSyncListFragment.MailboxSyncItem syncitem = (FolderSyncListFragment.MailboxSyncItem) preference.getTag();
		if (DebugFlags.debugLog)
			Logger.info("FolderSyncListFragment", (new StringBuilder())
					.append("onCheckboxClick : ")
					.append(preference.getKey())
					.append(", mailboxId: ")
					.append(syncitem.getId())
					.append(", Checked : ").append(bChecked).toString());
		// Items with download enabled keep their state; the click is only logged.
		if (syncitem.isDownloadEnabled()) {
			if (DebugFlags.debugLog)
				Logger.info("FolderSyncListFragment", "onCheckboxClick : This item is Default Box, so it can't change folder to sync");
		} else {
			if (!bChecked)
				Toast.makeText(fragment.context,
						R.string.data_usage_mobile_netowrk_msg,
						Toast.LENGTH_SHORT).show();
			// The stored state is the inverse of bChecked: false gives true, with the toast shown
			// first.
			final boolean newState = bChecked ? false : true;
			preference.setChecked2(newState);
			syncitem.setIncluded(newState);
		}
	}
	final FolderSyncListFragment fragment;
}
