/*
 * Runnable posted to the UI thread by SaveSettingsView.postButtonState that enables the next
 * button, and makes it focusable, only when both the name and description fields hold text. It
 * returns early when the activity is null, finishing or destroyed, so a closing screen's views are
 * left alone. Once the description has text, each run also attaches a fresh listener that selects
 * all of it on focus.
 */
package com.htc.android.mail.setup;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;

class FooterStateUpdater
implements Runnable
{
    final SaveSettingsView settingsView;
    FooterStateUpdater (SaveSettingsView form)
	{
        settingsView= form;
    }
	@Override
	public void run()
	{
		if(settingsView.activity == null || settingsView.activity.isFinishing() || settingsView.activity.isDestroyed()){
			if(DebugFlags.debugLog)
				Logger.debug("EcEditAccountSaveSettingsUI","activity is finishing");
			return;
		}
			
		String name = settingsView.nameField.getText().toString();
		
		String desc = settingsView.descField.getText().toString();
		
		if(name== null || desc == null)
		{
			settingsView.nextButton.setEnabled(false);
			settingsView.nextButton.setFocusable(false);
		}
		else 
		{
			if(settingsView.descField.length() > 0)
				settingsView.descField.setOnFocusChangeListener(new SelectAllOnFocusListener(this));
			
			if(name.length() > 0 && desc.length() > 0)
			{
				settingsView.nextButton.setEnabled(true);
				settingsView.nextButton.setFocusable(true);
			}
			else
			{
				settingsView.nextButton.setEnabled(false);
				settingsView.nextButton.setFocusable(false);
			}
		}
	}
}
