package com.htc.android.mail.eassvc.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

/**
 * Wake and Wi-Fi locks of the Exchange service. A tag ends in "_N", the number of minutes after
 * which the lock lets go by itself ("EasSchedule5_16" holds for 16 minutes).
 */
public class SyncLockManager {

    /** A held wake lock. */
    public static class ConnectionMonitor {
        final PowerManager.WakeLock wakeLock;

        ConnectionMonitor(PowerManager.WakeLock lock) {
            wakeLock = lock;
        }
    }

    /** A held Wi-Fi lock. */
    public static class ControlledThread {
        final WifiManager.WifiLock wifiLock;

        ControlledThread(WifiManager.WifiLock lock) {
            wifiLock = lock;
        }
    }

    /** A wake lock, with a Wi-Fi lock for the work that needs one. */
    public static class Lock extends ConnectionMonitor {
        final ControlledThread wifi;

        Lock(PowerManager.WakeLock wake, ControlledThread wifi) {
            super(wake);
            this.wifi = wifi;
        }
    }

    /**
     * The minutes come after the last '_' and are turned into milliseconds: "EasSchedule5_16"
     * gives 16 * 60 * 1000 = 960000. A tag with no '_', or with a suffix that is not a number,
     * gets 10 minutes (600000).
     */
    static long timeoutOf(String tag) {
        int i = tag.lastIndexOf('_');
        if (i >= 0) {
            try {
                return Long.parseLong(tag.substring(i + 1)) * 60 * 1000L;
            } catch (NumberFormatException e) {
                // no timeout in the tag
            }
        }
        return 10 * 60 * 1000L;
    }

    private static PowerManager.WakeLock newWakeLock(Context context, String tag) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "eas:" + tag);
        // The lock is not reference counted, so one release lets it go however many times it was
        // acquired.
        lock.setReferenceCounted(false);
        // The timeout lets a lock go even when no release ever comes.
        lock.acquire(timeoutOf(tag));
        return lock;
    }

    public static ConnectionMonitor acquireWakeLock(Context context, String tag) {
        return new ConnectionMonitor(newWakeLock(context, tag));
    }

    public static ControlledThread acquireWifiLock(Context context, String tag) {
        // With no Wi-Fi service this returns null. The release methods accept null.
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm == null) {
            return null;
        }
        WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "eas:" + tag);
        lock.setReferenceCounted(false);
        // Unlike the wake lock this one has no timeout, so only releaseWifiLock lets it go.
        lock.acquire();
        return new ControlledThread(lock);
    }

    public static void releaseWakeLock(ConnectionMonitor monitor) {
        // Null is skipped, and so is a lock that its timeout has already let go.
        if (monitor != null && monitor.wakeLock.isHeld()) {
            monitor.wakeLock.release();
        }
    }

    public static void releaseWifiLock(ControlledThread thread) {
        if (thread != null && thread.wifiLock.isHeld()) {
            thread.wifiLock.release();
        }
    }

    /**
     * getConnectionMonitor and the three methods after it are other names for the acquire and
     * release methods above.
     */
    public static ConnectionMonitor getConnectionMonitor(Context context, String tag) {
        return acquireWakeLock(context, tag);
    }

    public static ControlledThread getControlledThread(Context context, String tag) {
        return acquireWifiLock(context, tag);
    }

    public static void releaseConnectionMonitor(ConnectionMonitor monitor) {
        releaseWakeLock(monitor);
    }

    public static void releaseControlledThread(ControlledThread thread) {
        releaseWifiLock(thread);
    }

    /** Takes a wake lock (tags of deletes also a Wi-Fi lock) for the work of the tag. */
    public static Lock acquire(Context context, String tag) {
        // The wake lock is taken before the Wi-Fi lock. Only tags starting with "EasDelete" get a
        // Wi-Fi lock, and that may be null when there is no Wi-Fi service.
        return new Lock(newWakeLock(context, tag), tag.startsWith("EasDelete") ? acquireWifiLock(context, tag) : null);
    }

    public static void release(ConnectionMonitor lock) {
        releaseWakeLock(lock);
        // A plain ConnectionMonitor holds only a wake lock. A Lock also lets its Wi-Fi lock go.
        if (lock instanceof Lock) {
            releaseWifiLock(((Lock) lock).wifi);
        }
    }
}
