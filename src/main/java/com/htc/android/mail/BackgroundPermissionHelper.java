package com.htc.android.mail;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.htc.android.mail.activity.permission.RequestBkgPermissionsActivity;

/**
 * Runtime permissions that background work (sync of contacts and calendars) misses: a
 * notification whose tap asks for them.
 */
public class BackgroundPermissionHelper {

    public static final String EXTRA_ACCOUNT_ID = "accountId";
    public static final String EXTRA_PERMISSIONS = "permissions";
    /**
     * One id for every account: a newer notification replaces the shown one, and onRequestStarted
     * cancels whichever is up.
     */
    private static final int NOTIFICATION_ID = 0x70000001;

    /** The start screen asks for every permission the mail jobs use, not only contacts. */
    public static boolean requestAllPermissions = false;

    private final Context context;

    public BackgroundPermissionHelper(Context context) {
        // The application context is kept, so holding this helper does not hold an activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Tells that the account's sync needs these permissions; tapping asks for them. */
    public void showPermissionNotification(long accountId, String[] permissions, int badgeCount) {
        // Nothing to ask for, so no notification is shown.
        if (permissions == null || permissions.length == 0) return;
        Intent intent = new Intent(context, RequestBkgPermissionsActivity.class);
        intent.putExtra(EXTRA_ACCOUNT_ID, accountId);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        // Needed because the context here is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The account id as request code keeps each account's PendingIntent apart, and
        // FLAG_UPDATE_CURRENT puts the latest permission list into it. The id is cut to int, so
        // ids equal in their low 32 bits share one PendingIntent.
        PendingIntent pending = PendingIntent.getActivity(context, (int) accountId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = BaseNotification.newNotificationBuilder(context)
                .setSmallIcon(R.drawable.stat_notify_sync_error)
                .setContentTitle(context.getString(R.string.permission_landing_page_give_permission))
                .setContentText(context.getString(R.string.permission_landing_page_content))
                .setNumber(badgeCount)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIFICATION_ID, notification);
    }

    /** The request screen is up: the notification is no longer needed. */
    public static void onRequestStarted(Activity activity) {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ID);
    }
}
