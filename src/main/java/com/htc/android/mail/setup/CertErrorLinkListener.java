package com.htc.android.mail.setup;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.android.mail.DeviceUtils;

/**
 * Link handler for the smart-account check; unlike the other two, its fallback dialog carries no
 * click listener.
 */
class CertErrorLinkListener implements DialogInterface.OnClickListener {
    final EcAccountUtil.CheckSmartAccountTask task;
    final String url;

    CertErrorLinkListener(EcAccountUtil.CheckSmartAccountTask task, String url) {
        this.task = task;
        this.url = url;
    }

    public void onClick(DialogInterface dialog, int which) {
        final String targetUrl = DeviceUtils.extractUrl(url.trim());
        if (!TextUtils.isEmpty(targetUrl)) {
            try {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(targetUrl));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                task.mContext.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // If there is not any browser on device, we have to do more
                // things to prevent crash.
                e.printStackTrace();
                Bundle b = new Bundle();
                b.putString("server_message", url.trim());
                // A null listener means the fallback dialog's buttons report nothing back to the
                // task.
                task.mHandler.showDialog2(2031, b, null, null);
            }
        } else {
            // If there is not any url, we have to do more things to prevent
            // crash.
            Bundle b = new Bundle();
            b.putString("server_message", url.trim());
            task.mHandler.showDialog2(2031, b, null, null);
        }
    }
}
