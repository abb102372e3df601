/*
 * Click handler that calls cancel() on EcEditAccountSaveSettings for whichever view it is set on.
 */
package com.htc.android.mail.setup;

import android.view.View;

class SaveSettingsSaveClickListener
implements View.OnClickListener
{
    final EcEditAccountSaveSettings settings;
    SaveSettingsSaveClickListener (EcEditAccountSaveSettings parent)
	{
        settings= parent;
    }
	@Override
	public void onClick(View v)
	{
        settings.cancel();
    }
}
