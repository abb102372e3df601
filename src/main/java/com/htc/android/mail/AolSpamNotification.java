/*
 * Notification whose target opens AolSpamActivity for the account that raised it.
 */
package com.htc.android.mail;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class AolSpamNotification extends SendErrorNotification {

    public AolSpamNotification(Context context) {
        super(context);
    }

    @Override
    public void createTarget(Account acc) {
        Uri uri = Uri.parse("content://mail/accounts/" + acc.id);
        intent = new Intent(Intent.ACTION_VIEW, uri, context, AolSpamActivity.class);
    }
}
