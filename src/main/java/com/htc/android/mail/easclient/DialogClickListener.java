package com.htc.android.mail.easclient;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * The settings button of the no-network dialog on the account name screen: opens the system
 * settings so the user can connect.
 */
class DialogClickListener implements DialogInterface.OnClickListener {
	final AccountNameSetting setting;

	DialogClickListener(final AccountNameSetting setting) {
		this.setting = setting;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Opens the top-level settings screen, where the user picks how to connect.
		setting.startActivity(new Intent(Settings.ACTION_SETTINGS));
	}
}
