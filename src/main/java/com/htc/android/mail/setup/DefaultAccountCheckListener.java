/*
 * Check-change listener for SaveSettingsView's default-account checkbox that only writes a debug
 * log; buildValues reads the box's state directly when saving.
 */
package com.htc.android.mail.setup;

import android.widget.CompoundButton;

import com.htc.android.mail.Logger;

class DefaultAccountCheckListener
implements CompoundButton.OnCheckedChangeListener
{
    final SaveSettingsView settingsView;
    DefaultAccountCheckListener (SaveSettingsView form)
    {
        settingsView = form;
    }
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if(SaveSettingsView.debugLog)    		
        	Logger.debug("EcEditAccountSaveSettingsUI","HtcCheckBox mDefaultChkbox is clicked");
    }
}
