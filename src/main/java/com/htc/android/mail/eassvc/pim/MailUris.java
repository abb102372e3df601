package com.htc.android.mail.eassvc.pim;

import android.net.Uri;

/**
 * Content Uris of the mail provider.
 */
public class MailUris {
    /**
     * Root content URI of the mail provider. ACCOUNTS_URI is a path under it.
     */
    public static final Uri MAIL_URI = Uri.parse("content://mail");
    public static final Uri ACCOUNTS_URI = Uri.parse("content://mail/accounts");
}
