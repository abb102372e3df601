/*
 * Click handler for the rationale dialog in MailActivity.requestMultiplePermissions. It holds the
 * permissions that were not yet granted, the request code and the callback. On click it passes
 * them to PermissionUtils.addRuntimePermission for the target activity, which may differ from the
 * owner.
 */
package com.htc.android.mail.activity;

import android.app.Activity;
import android.content.DialogInterface;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.util.PermissionUtils;

class RetryMultiplePermissionListener implements DialogInterface.OnClickListener {
    final MailActivity owner;
    final Activity activity;
    final String[] permissions;
    final int requestCode;
    final PermissionUtils.ActionRunnable callback;

    RetryMultiplePermissionListener(MailActivity owner, Activity activity, String[] permissions,
                                           int requestCode, PermissionUtils.ActionRunnable callback) {
        this.owner = owner;
        this.activity = activity;
        this.permissions = permissions;
        this.requestCode = requestCode;
        this.callback = callback;
    }

    /**
     * which is not checked, so every click delivered to this listener starts the request and logs
     * it under debug logging.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (MailSettings.debugLog)
           Logger.debug(MailActivity.TAG, "handleMultipleRequestPermission: execute addRuntimePermission");
        PermissionUtils.addRuntimePermission(activity, permissions, requestCode, callback);
    }
}
