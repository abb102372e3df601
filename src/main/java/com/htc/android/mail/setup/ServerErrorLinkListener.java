/*
 * Handles the link button of an incoming-check error dialog. It pulls a URL out of the message
 * with DeviceUtils.extractUrl and opens it with a VIEW intent. If no URL is found, or no app can
 * open it, it shows dialog 2031 with the whole trimmed message, and that dialog's button gets a
 * DialogClickListener built with code 102 and the task's handler.
 */
package com.htc.android.mail.setup;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.android.mail.DeviceUtils;

class ServerErrorLinkListener implements DialogInterface.OnClickListener {
    final EcAccountUtil.CheckIncomingAccountTask task;
    final String url;

    ServerErrorLinkListener(EcAccountUtil.CheckIncomingAccountTask task, String url) {
        this.task = task;
        this.url = url;
    }

    public void onClick(DialogInterface dialog, int which) {
        final String targetUrl = DeviceUtils.extractUrl(url.trim());
        if (!TextUtils.isEmpty(targetUrl)) {
            try {
                Intent intent = new Intent("android.intent.action.VIEW",
                        Uri.parse(targetUrl));
                // FLAG_ACTIVITY_NEW_TASK lets the start succeed when task.mContext is not an
                // Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                task.mContext.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // If there is not any browser on device, we have to do more
                // things to prevent crash.
                e.printStackTrace();
                // The fallback passes the full message rather than the extracted URL, so the user
                // can still read the address.
                Bundle b = new Bundle();
                b.putString("server_message", url.trim());
                task.mHandler.showDialog2(
                        2031,
                        b,
                        new EcAccountUtil.DialogClickListener(102, task.mHandler),
                        null);
            }
        } else {
            // If there is not any url, we have to do more things to prevent
            // crash.
            Bundle b = new Bundle();
            b.putString("server_message", url.trim());
            task.mHandler.showDialog2(
                    2031,
                    b,
                    new EcAccountUtil.DialogClickListener(102, task.mHandler),
                    null);
        }
    }
}
