package com.htc.android.mail;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.htc.android.mail.setup.EcEditAccountIncoming;

/**
 * Settings button of the login-failed dialog. It opens the incoming-server settings for one
 * account.
 */
class AccountSettingsClickListener2 implements DialogInterface.OnClickListener {
    final MailRequestHandler handler;
    final long accountId;
    final Context context;

    AccountSettingsClickListener2(MailRequestHandler handler, long accountId, Context context) {
        this.handler = handler;
        this.accountId = accountId;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The account is passed only as the last path segment of this content URI.
        Uri uri = Uri.parse("content://mail/accounts/" + accountId);

        Intent intent = new Intent("android.intent.action.MAIN",
                uri, context, EcEditAccountIncoming.class);

        context.startActivity(intent);
    }
}
