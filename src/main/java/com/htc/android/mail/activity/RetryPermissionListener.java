/*
 * Click handler for the single-permission rationale dialog in MailActivity.requestPermission. It
 * stores the target activity, the permission array, the request code and the callback. On click it
 * passes them to PermissionUtils.addRuntimePermission.
 */
package com.htc.android.mail.activity;

import android.app.Activity;
import android.content.DialogInterface;

import com.htc.android.mail.util.PermissionUtils;

class RetryPermissionListener implements DialogInterface.OnClickListener {
    final MailActivity owner;
    final Activity activity;
    final String[] permissions;
    final int requestCode;
    final PermissionUtils.ActionRunnable callback;

    RetryPermissionListener(MailActivity owner, Activity activity, String[] permissions,
                                   int requestCode, PermissionUtils.ActionRunnable callback) {
        this.owner = owner;
        this.activity = activity;
        this.permissions = permissions;
        this.requestCode = requestCode;
        this.callback = callback;
    }

    /**
     * which is ignored; any click routed here starts the request.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        PermissionUtils.addRuntimePermission(activity, permissions, requestCode, callback);
    }
}
