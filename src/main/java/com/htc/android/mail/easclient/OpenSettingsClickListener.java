/*
 * Whichever dialog button is pressed, opens the system Settings screen with startActivityForResult
 * and request code 50, so the result comes back to the activity's onActivityResult with that code.
 */
package com.htc.android.mail.easclient;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class OpenSettingsClickListener implements DialogInterface.OnClickListener {
	final AbstractExchangeSetupActivity activity;

    OpenSettingsClickListener(AbstractExchangeSetupActivity activity) {
		this.activity = activity;
	}

	@Override
    public void onClick(DialogInterface dialog, int which) {
    	Intent i = new Intent(Settings.ACTION_SETTINGS);
    	activity.startActivityForResult(i, 50);
    }
}
