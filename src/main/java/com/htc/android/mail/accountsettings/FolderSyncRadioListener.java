/*
 * Responds to a click on a folder sync radio button. An already checked item does nothing;
 * otherwise dialog 1066 is shown with the preference key in its bundle, and the radio state is not
 * changed here.
 */
package com.htc.android.mail.accountsettings;

import android.os.Bundle;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.widget.RadioButtonListPreference;

class FolderSyncRadioListener implements RadioButtonListPreference.ItemCheckListener
{
    FolderSyncRadioListener(FolderSyncListFragment paramFolderSyncListFragment)
    {
    	fragment = paramFolderSyncListFragment;
    }

    @Override
    public void onItemChecked(RadioButtonListPreference preference, boolean bChecked)
    {
        if(DebugFlags.debugLog)
            Logger.info("FolderSyncListFragment", (new StringBuilder()).append("onRadioButtonClick : ").append(preference.getKey()).append(", Checked : ").append(bChecked).toString());
        if(bChecked)
        {
            if(DebugFlags.debugLog)
                Logger.info("FolderSyncListFragment", "onRadioButtonClick : This item is already checked, so not to show the dialog");
        } else
        {
            Bundle bundle = new Bundle();
            bundle.putString("preference_key", preference.getKey());
            // The key is passed so the dialog callbacks know which preference was clicked.
            DialogUtil.showDialogFragment(fragment.getFragmentManager(), 1066, bundle, fragment.dialogCallbacks);
        }
    }
    private final FolderSyncListFragment fragment;
}
