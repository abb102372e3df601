/*
 * Wraps Android's permission check for the Exchange service's sync sources and adds two linear
 * membership searches. isPermissionGranted maps a source type to the permissions it needs, and
 * every permission overload ends in the two-argument hasPermission.
 */
package com.htc.android.mail.eassvc.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.htc.android.mail.eassvc.account.ExchangeSyncSources;

/**
 * Runtime permission checks of the Exchange service and small array helpers.
 */
public class EasSvcHelper {
    public static final String PERMISSION_SYNC = Manifest.permission.READ_SYNC_SETTINGS;
    public static final String PERMISSION_CONTACTS = Manifest.permission.WRITE_CONTACTS;
    /**
     * An alias that holds the same permission as PERMISSION_CONTACTS.
     */
    public static final String CONTACTS_PERMISSION = PERMISSION_CONTACTS;
    public static final String PERMISSION_CALENDAR = Manifest.permission.WRITE_CALENDAR;
    public static final String[] CALENDAR_PERMISSIONS = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
    public static final String phonePermission = Manifest.permission.READ_PHONE_STATE;
    /** What the service's requests need at least. */
    public static final String requiredPermission = Manifest.permission.INTERNET;
    public static final String CALENDAR_SYNC = "com.android.calendar";

    public static boolean hasPermission(Context context, String permission) {
        // checkCallingOrSelfPermission grants when either the process of a binder call in progress
        // or this app holds the permission.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        // Stops at the first missing permission, and an empty array yields true.
        for (String p : permissions) {
            if (!hasPermission(context, p)) {
                return false;
            }
        }
        return true;
    }

    /** What the attachment download needs. */
    public static boolean hasPermission(Context context) {
        return hasPermission(context, requiredPermission);
    }

    /** Whether the data of a source type (1 contacts, 2 calendar, 3 mail, 4 tasks) may be written. */
    public static boolean isPermissionGranted(int type, Context context) {
        // Calendar needs both read and write; types 3, 4 and any other value pass without a check.
        switch (type) {
            case 1:
                return hasPermission(context, PERMISSION_CONTACTS);
            case 2:
                return hasPermissions(context, CALENDAR_PERMISSIONS);
            default:
                return true;
        }
    }

    public static boolean hasPermission(ExchangeSyncSources sources, Context context, int type) {
        // The sources argument is not read, so the result depends only on the type.
        return isPermissionGranted(type, context);
    }

    /** Starts the Exchange service, which the calendar sync adapter hands its syncs to. */
    public static void initCalendar(Context context, String authority) {
        Intent intent = new Intent("com.htc.mail.eas.ACTION_EAS_SET_SERVICE");
        // setClassName with the context takes this app's package, so only that service receives
        // the intent.
        intent.setClassName(context, "com.htc.android.mail.eassvc.EASAppSvc");
        context.startService(intent);
    }

    public static boolean contains(int[] set, int value) {
        // A linear scan, where an empty array yields false.
        for (int v : set) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    public static boolean contains(String[] set, String value) {
        if (set == null || value == null) {
            return false;
        }
        for (String v : set) {
            // Calling equals on the non-null value lets null elements in the set simply not match.
            if (value.equals(v)) {
                return true;
            }
        }
        return false;
    }
}
