/*
 * A Runnable that, when executed, starts the mail service through MailService.start using the
 * context given at construction.
 */
package com.htc.android.mail;

import android.content.Context;

import com.htc.android.mail.mailservice.MailService;

class ServiceStarter implements Runnable {
    final Context context;
    final CustomizationProvider owner;
    ServiceStarter(CustomizationProvider providerOwner, Context ctx) {
        owner=providerOwner;
        context=ctx;
    }
    @Override
    public void run() {
        MailService.start(context);
    }
}
