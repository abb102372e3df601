/*
 * Answers whether the Exchange service may sync now, judged from the device's connectivity state.
 * capabilities reads the active network's NetworkCapabilities, and the connected, Wi-Fi and
 * roaming checks build on it. getSchedulingStatus combines airplane mode, connectivity and roaming
 * into a SchedulingStatus, which isSyncAllowed compares with ALLOW. Separate checks cover
 * background data restriction for scheduled syncs, pending system syncs of the service's account
 * types and a notification preference.
 */
package com.htc.android.mail.eassvc.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.provider.Settings;

/**
 * What the device's state allows the Exchange service to do: network, Wi-Fi, roaming, airplane
 * mode and background data.
 */
public class Cache extends SchedulePolicy {
    /**
     * These are the content authorities hasPendingAutoSync asks about for each account; the field
     * is package-private, so other classes in the package can read it.
     */
    static final String[] AUTHORITIES = {"com.android.contacts", "com.android.calendar", "mail", "com.htc.task.dm"};

    /**
     * Returns null when there is no ConnectivityManager or no active network, so each caller then
     * answers false (not connected, not Wi-Fi, not roaming).
     */
    private static NetworkCapabilities capabilities(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return null;
        }
        Network network = cm.getActiveNetwork();
        return network == null ? null : cm.getNetworkCapabilities(network);
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkCapabilities caps = capabilities(context);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public static boolean isWifiConnected(Context context) {
        NetworkCapabilities caps = capabilities(context);
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    static boolean isRoaming(Context context) {
        NetworkCapabilities caps = capabilities(context);
        // Roaming counts only on a cellular transport that lacks NOT_ROAMING, so a Wi-Fi network
        // never reports as roaming here.
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
    }

    static boolean isAirplaneMode(Context context) {
        // With the default 0, airplane mode counts as off when the setting is absent.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /** A network is up and, when roaming, syncing while roaming is allowed. */
    public static boolean isNetworkAvailable(Context context, boolean syncWhileRoaming) {
        // Example: connected and roaming with syncWhileRoaming false gives false; with
        // syncWhileRoaming true the roaming check is skipped.
        return isNetworkConnected(context) && (syncWhileRoaming || !isRoaming(context));
    }

    public static boolean isSyncAllowed(Context context, boolean syncWhileRoaming) {
        return getSchedulingStatus(context, syncWhileRoaming) == SchedulingStatus.ALLOW;
    }

    public static SchedulingStatus getSchedulingStatus(Context context, boolean syncWhileRoaming) {
        // Airplane mode alone does not block: with Wi-Fi turned on in airplane mode the network is
        // connected, so the check falls through to roaming.
        if (isAirplaneMode(context) && !isNetworkConnected(context)) {
            return SchedulingStatus.DISALLOW_AIRPLANE_MODE_AND_NO_NETWORK;
        }
        if (isRoaming(context) && !syncWhileRoaming) {
            return SchedulingStatus.DISALLOW_ROAMING_AND_POLICY_SYNCWHILEROAMING_NOT_ALLOWED;
        }
        // No network outside airplane mode still yields ALLOW; connectivity itself is checked by
        // isNetworkAvailable.
        return SchedulingStatus.ALLOW;
    }

    /**
     * Whether a schedule may run: manual (0) always; any other only while background data is not
     * restricted for the app.
     */
    public static boolean isSyncOptionEnabled(Context context, int schedule) {
        if (schedule == 0) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as not restricted, and the statuses DISABLED and
        // WHITELISTED both allow the schedule.
        return cm == null || cm.getRestrictBackgroundStatus() != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }

    /** Whether a sync of an Exchange account waits in the system's sync queue. */
    public static boolean hasPendingAutoSync(Context context) {
        AccountManager am = AccountManager.get(context);
        // Both account types are scanned, each against all four authorities, and the first pending
        // sync found ends the search.
        for (String type : new String[] {"com.htc.android.mail.eas", "com.htc.android.windowslive"}) {
            for (Account a : am.getAccountsByType(type)) {
                for (String authority : AUTHORITIES) {
                    if (ContentResolver.isSyncPending(a, authority)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Whether a failed sync for want of network is notified (setting "eas_network_error_notify"). */
    public static boolean isNetworkErrorNotifyEnabled(Context context) {
        // The default is true, so the notification stays on until the setting is stored as false.
        return context.getSharedPreferences("eas_settings", Context.MODE_PRIVATE).getBoolean("eas_network_error_notify", true);
    }
}
