package com.htc.android.mail.eassvc.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Power state checks of the sync schedule.
 */
public class Timer {
    /** Whether the device charges over USB. */
    public static boolean isUsbConnected(Context context) {
        // With a null receiver nothing is registered; the call only returns the last battery
        // broadcast. When there is none, the result is false.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Only a USB plug counts; an AC or wireless charger gives false.
        return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == BatteryManager.BATTERY_PLUGGED_USB;
    }

    /** Whether the device is on a charger of any kind. */
    public static boolean isPowerConnected(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // EXTRA_PLUGGED is 0 on battery, so any plug type counts.
        return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }
}
