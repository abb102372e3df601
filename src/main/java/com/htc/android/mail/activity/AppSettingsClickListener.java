/*
 * Dialog button handler that, whichever button is pressed, opens the system settings page for the
 * fixed package-name string through PermissionUtils.
 */
package com.htc.android.mail.activity;

import android.content.DialogInterface;

import com.htc.android.mail.util.PermissionUtils;

class AppSettingsClickListener
    implements android.content.DialogInterface.OnClickListener
{

    final MailSlidingActivity activity;

    AppSettingsClickListener(MailSlidingActivity activity1)
    {
        activity = activity1;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        PermissionUtils.openAppSettings(activity, "com.htc.android.mail");
    }
}
