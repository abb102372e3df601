/*
 * Runnable that takes one account's changed fields from a ContentValues map and passes them, with
 * the stored type, to MailProvider.updateAccount using the provider's context.
 */
package com.htc.android.mail;

import android.content.ContentValues;

class AccountUpdateTask implements Runnable {
    final MailProvider provider;
    final ContentValues values;
    final long accountId;
    final int type;

    AccountUpdateTask(MailProvider mailprovider, long l, ContentValues contentvalues, int i) {
        provider = mailprovider;
        accountId = l;
        values = contentvalues;
        type = i;
    }

    public void run() {
        // The map must hold an integer under _poll_frequency_number because intValue() is called
        // on it; a missing string key is passed on as null.
        MailProvider.updateAccount(provider.context, accountId, (String) values.get("_emailaddress"),
                (String) values.get("_password"), type, (String) values.get("_provider"),
                (String) values.get("_providerGroup"), (String) values.get("_accountType"),
                values.getAsInteger("_poll_frequency_number").intValue());
    }
}
