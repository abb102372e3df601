/*
 * Handles the Settings button of a dialog tied to a ReadScreenUtil.SaveImageTask by opening the
 * system screen for managing package storage. The activity is reached through the task's
 * activityRef. The intent is started only while that activity is still referenced and is not
 * finishing; otherwise the click is only logged.
 */
package com.htc.android.mail.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;

import com.htc.android.mail.MailSettings;
import com.htc.android.mail.Logger;

class ManageStorageClickListener implements DialogInterface.OnClickListener {
    final ReadScreenUtil.SaveImageTask task;

    ManageStorageClickListener(ReadScreenUtil.SaveImageTask saveImageTask) {
        task = saveImageTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (MailSettings.DEBUG) {
            Logger.debug(ReadScreenUtil.TAG, "dialog Settings button onClick");
        }
        try {
            if (task.activityRef != null && task.activityRef.get() != null
                    && !task.activityRef.get().isFinishing()) {
                Intent intent = new Intent(Intent.ACTION_MANAGE_PACKAGE_STORAGE);
                task.activityRef.get().startActivity(intent);
            } else {
                if (MailSettings.DEBUG) {
                    Logger.debug(ReadScreenUtil.TAG, "activity is finishing");
                }
            }
        } catch (ActivityNotFoundException e) {
            // Devices with no handler for ACTION_MANAGE_PACKAGE_STORAGE throw here; the exception
            // is logged and not rethrown.
            Logger.warn(ReadScreenUtil.TAG, "can't start manage package storage " + e);
        }
    }
}
