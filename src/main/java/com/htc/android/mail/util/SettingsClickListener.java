/*
 * Dialog button handler that opens the system Settings screen from the activity that built the
 * dialog; DialogUtil uses it for the settings button of the no-network dialog.
 */
package com.htc.android.mail.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

final class SettingsClickListener implements DialogInterface.OnClickListener {
    final Activity activity;
    SettingsClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivityForResult(intent, 50);
    }
}
