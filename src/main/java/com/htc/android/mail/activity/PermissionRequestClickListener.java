/*
 * Dialog button handler that, whichever button is pressed, asks for the stored runtime permissions
 * through PermissionUtils, passing the request code and the callback to run afterward.
 */
package com.htc.android.mail.activity;

import android.app.Activity;
import android.content.DialogInterface;

import com.htc.android.mail.util.PermissionUtils;

class PermissionRequestClickListener
    implements android.content.DialogInterface.OnClickListener
{

    final MailSlidingActivity owner;
    final Activity activity;
    final String permissions[];
    final int requestCode;
    final PermissionUtils.ActionRunnable callback;

    PermissionRequestClickListener(MailSlidingActivity mailslidingactivity, Activity activity1, String as[], int i, PermissionUtils.ActionRunnable actionrunnable)
    {
        owner = mailslidingactivity;
        activity = activity1;
        permissions = as;
        requestCode = i;
        callback = actionrunnable;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        // The request code is handed on so the permission result can be matched to this request;
        // the which index is not read.
        PermissionUtils.addRuntimePermission(activity, permissions, requestCode, callback);
    }
}
