/*
 * Click handler that starts EcEditAccountSaveSettings's same-account check task when its view is
 * clicked.
 */
package com.htc.android.mail.setup;

import android.view.View;

class SaveSettingsCancelClickListener
implements View.OnClickListener
{
    final EcEditAccountSaveSettings settings;
    SaveSettingsCancelClickListener (EcEditAccountSaveSettings parent)
	{
        settings= parent;
    }
	
	@Override
	public void onClick(View v)
	{
		settings.startCheckSameAccountTask();
	}
}
