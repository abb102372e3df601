/*
 * Handles the neutral button of the login-failed dialog. It trims the server message from the
 * shared Bundle, asks MailUtils.normalizeUrl for a link and opens that link with ACTION_VIEW. When
 * no link comes back, or no activity can open it, the same Bundle is posted to the handler as
 * message 213, which shows the message text in a detail dialog.
 */
package com.htc.android.mail;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

class ServerLinkClickListener implements View.OnClickListener {
    final MailRequestHandler handler;
    final Bundle bundle;
    final Context context;

    ServerLinkClickListener(MailRequestHandler handler, Bundle bundle, Context context) {
        this.handler = handler;
        this.bundle = bundle;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        String serverMsg = bundle.getString("login_failed_server_msg").trim(); // filter the ' '

        String url = MailUtils.normalizeUrl(serverMsg);
        if (!TextUtils.isEmpty(url)) {

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse(url));
                // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed when context is not an
                // Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();

                // no viewer for the link, show the detail dialog instead
                Message msg = handler.obtainMessage(213);
                msg.obj = bundle;
                msg.sendToTarget();
            }

        } else {
            Message msg = handler.obtainMessage(213);
            msg.obj = bundle;
            msg.sendToTarget();
        }
    }
}
