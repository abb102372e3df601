/*
 * Handles a dialog click by opening the stored URL with an ACTION_VIEW intent, through
 * MailUtils.startActivity, using the activity context of the factory's owner.
 */
package com.htc.android.mail.compose;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.htc.android.mail.MailUtils;
import com.htc.android.mail.Logger;

class ViewUrlClickListener implements DialogInterface.OnClickListener {
    final ComposeDialogFactory parent;
    final String url;


    ViewUrlClickListener(ComposeDialogFactory parent, String url) {
        this.parent = parent;
        this.url = url;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // A null or empty URL makes the click do nothing.
            if (!TextUtils.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                MailUtils.startActivity((Activity)parent.owner.context, intent, null, -1, -1);
            }
        } catch (ActivityNotFoundException ex) {
            Logger.error("JavaScriptHelper", "ActivityNotFoundException: " + ex.getMessage());
        }
    }
}
