/*
 * Runnable posted to the UI thread by SaveSettingsView.postTitleUpdate that sets the edit-account
 * title and footer labels, then moves focus to the description field. It does nothing once the
 * activity is null, finishing or destroyed. The next button reads done unless the calling-activity
 * extra is 94, when it reads next instead.
 */
package com.htc.android.mail.setup;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.R;

class SaveSettingsTitleUpdater
implements Runnable
{
    final SaveSettingsView settingsView;
    SaveSettingsTitleUpdater(SaveSettingsView form)
    {
        settingsView = form;
    }
    
    @Override
    public void run()
    {
		if(settingsView.activity == null || settingsView.activity.isFinishing() || settingsView.activity.isDestroyed()){
			if(DebugFlags.debugLog)
				Logger.debug("EcEditAccountSaveSettingsUI","activity is finishing");
			return;
		}
		
        settingsView.setTitle(R.string.editAccount);
    	
    	settingsView.previousButton.setText(R.string.previous);
    	if(SaveSettingsView.debugLog)
    		Logger.debug("EcEditAccountSaveSettingsUI","mCallingActivity>"+settingsView.accountSource.getCallingActivity());
    	
    	if(settingsView.accountSource.getCallingActivity()!=94)
    		settingsView.nextButton.setText(R.string.ec_done);
    	else
    		settingsView.nextButton.setText(R.string.common_next);
    	
    	settingsView.descField.requestFocus();
    }
}
