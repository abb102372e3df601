/*
 * Walks every certificate-error record in the notification table and reshows each one, using a
 * fresh CertificateErrorNotification per row.
 */
package com.htc.android.mail;

import android.content.Context;
import android.database.Cursor;

import com.htc.android.mail.provider.Provider;

final class CertificateErrorNotificationTask implements Runnable {
    final Context context;
    /**
     * Holds the color passed by showCertificateErrorsInternal; it is forwarded as the color
     * argument of showNotification.
     */
    final int type;

    CertificateErrorNotificationTask(Context context, int type) {
        this.context = context;
        this.type = type;
    }

    public void run() {
        // No account filter here, so each stored record of this type produces its own
        // showNotification call.
        Cursor c = context.getContentResolver().query(Provider.notification, null, "_type=" + CertificateErrorNotification.notificationType, null, null);
        if (c != null) {
            if (CertificateErrorNotification.debug3) {
                Logger.debug("CertificateErrorNotification", c.getCount() + " notification to show");
            }
            while (c.moveToNext()) {
                long accountId = c.getLong(c.getColumnIndexOrThrow("_accountid"));
                CertificateErrorNotification n =
                        new CertificateErrorNotification(context);
                n.showNotification(accountId, type);
            }
            c.close();
        }
    }
}
