package com.htc.android.mail.provider;

import android.net.Uri;

/**
 * URIs of the "mail" provider under the names the notification classes use.
 */
public final class Provider {

    /**
     * The same Uri as MailProviderContract.notification, under the name the notification classes
     * use.
     */
    public static final Uri notification = MailProviderContract.notification;

    private Provider() {
    }
}
