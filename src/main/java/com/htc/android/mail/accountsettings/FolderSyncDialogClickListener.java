/*
 * Applies a choice made in a folder sync dialog. The dialog's own which argument is ignored; the
 * index fixed at construction is used. The three fetch keys go straight to applyPreferenceChange.
 * Any other key is a folder checkbox: the index is turned into a sync option and stored on that
 * folder's MailboxSyncItem, and its summary is refreshed.
 */
package com.htc.android.mail.accountsettings;

import android.content.DialogInterface;

import com.htc.android.mail.Logger;
import com.htc.android.mail.widget.CheckboxPreference;

class FolderSyncDialogClickListener implements DialogInterface.OnClickListener
{
    FolderSyncDialogClickListener(FolderSyncDialogFactory2 paramFolderSyncDialogFactory2, String key, int index)
    {
        this.outer = paramFolderSyncDialogFactory2;
        this.key = key;
        this.index = index;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if(("Preference_eas_fetch_mail".equals(key) || "Preference_mail_fetch_mail_by_day".equals(key) || "Preference_mail_fetch_mail_by_number"
                .equals(key)))
            outer.owner.applyPreferenceChange(key, index);
		else {
			int i;
			// Special-type accounts map the index through toServerOption; all others use
			// decrementIndex.
			if (outer.owner.account.isSpecialType())
				i = outer.owner.labelProvider.toServerOption(index);
			else
				i = outer.owner.labelProvider.decrementIndex(index);
			// Without the folder category there is no preference to update, so only an error is
			// logged.
			if (outer.owner.folderCategory == null)
				Logger.error("FolderSyncListFragment",
						"SYNC_LARGE_DATA dialog FolderSync category preference is null");
			else
			{
                CheckboxPreference localCheckboxPreference = 
                        (CheckboxPreference)outer.owner.folderCategory.findPreference(key);
                if(localCheckboxPreference == null)
                {
                    Logger.error("FolderSyncListFragment",
                            (new StringBuilder()).append("SYNC_LARGE_DATA dialog can't find preference with key: ").append(key).toString());
                } else
                {
                    com.htc.android.mail.accountsettings.FolderSyncListFragment.MailboxSyncItem mailboxsyncitem = 
                            (com.htc.android.mail.accountsettings.FolderSyncListFragment.MailboxSyncItem)localCheckboxPreference.getTag();
                    mailboxsyncitem.setSyncOption(i);
                    // The summary gets the same converted option i that was stored on the item.
                    outer.owner.updateFolderSummary(localCheckboxPreference, i, mailboxsyncitem.getId());
                }
            }
        }
    }

    private final String key;
    private final int index;
    final FolderSyncDialogFactory2 outer;
}
