/*
 * Switches the fetch mode on a dialog click: the by-day key sets fetch type 1 and the by-number
 * key sets 0, and each checks its own preference and unchecks the other. Folder summaries are
 * refreshed afterwards for any key, including an unknown one.
 */
package com.htc.android.mail.accountsettings;

import android.content.DialogInterface;

class FolderSyncModeClickListener implements DialogInterface.OnClickListener
{
    FolderSyncModeClickListener(FolderSyncDialogFactory2 paramFolderSyncDialogFactory2, String s)
    {
        outer = paramFolderSyncDialogFactory2;
        key = s;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // The two branches keep exactly one of the two fetch preferences checked.
        if("Preference_mail_fetch_mail_by_day".equals(key))
        {
            outer.owner.settingsState.setFetchType(1);
            outer.owner.fetchByDayPreference.setCheckedState(true);
            outer.owner.fetchByNumberPreference.setCheckedState(false);
        } else
        if("Preference_mail_fetch_mail_by_number".equals(key))
        {
            outer.owner.settingsState.setFetchType(0);
            outer.owner.fetchByDayPreference.setCheckedState(false);
            outer.owner.fetchByNumberPreference.setCheckedState(true);
        }
        outer.owner.refreshFolderSummaries();
    }

    private final String key;
    final FolderSyncDialogFactory2 outer;
}
