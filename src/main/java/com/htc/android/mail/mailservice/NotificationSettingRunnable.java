package com.htc.android.mail.mailservice;

import android.content.Intent;

import com.htc.android.mail.NewMailNotification;

/**
 * Forwards the notification setting to MailIntentService, then finishes the work and stops.
 */
class NotificationSettingRunnable implements Runnable {
    /**
     * The owner service.
     */
    final MailService owner;
    /**
     * The source intent.
     */
    final Intent sourceIntent;
    /**
     * The start ID at which to stop.
     */
    final int stopId;

    /**
     * Create a new object.
     * @param owner the service object on which this will run
     * @param sourceIntent the intent that carries the notification setting
     * @param stopId the <code>startId</code>, used to later stop the service
     */
    NotificationSettingRunnable(final MailService owner, final Intent sourceIntent, final int stopId) {
        this.owner = owner;
        this.sourceIntent = sourceIntent;
        this.stopId = stopId;
    }

    @Override
    public void run() {
        Intent intent = new Intent("com.htc.android.mail.intent.action_MAIL_SERVICE_ACCOUNT_NOTIFICATION_SETTING");
        // The explicit package and class make the intent go only to MailIntentService in this
        // package.
        intent.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.MailIntentService");
        intent.putExtra(NewMailNotification.accountIdKey, owner.unreadBadgeCount);
        // When the source intent lacks the extra, false is forwarded.
        intent.putExtra("EmailNotification", sourceIntent.getBooleanExtra("EmailNotification", false));
        // startService only queues the intent. The service is finished and stopped below without
        // waiting for it to be handled.
        owner.startService(intent);
        owner.finishWork();
        owner.stopHelper.stopAt(stopId);
    }
}
