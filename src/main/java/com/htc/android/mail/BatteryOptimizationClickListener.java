/*
 * Handles a dialog button tap by asking the system to exempt this app from battery optimization.
 * Nothing happens when the app is already exempt. Otherwise the system screen's answer returns to
 * the activity under requestCode.
 */
package com.htc.android.mail;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

final class BatteryOptimizationClickListener implements DialogInterface.OnClickListener {

	final Activity activity;
	final int requestCode;

	BatteryOptimizationClickListener(Activity activity, int requestCode) {
		this.activity = activity;
		this.requestCode = requestCode;
	}

	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		if (!MailUtils.isIgnoringBatteryOptimizations(activity))
		{
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
			intent.setData(Uri.parse("package:"
					+ activity.getPackageName()));
			activity.startActivityForResult(intent, requestCode);
		}

	}
}
