/*
 * Reports whether the device is currently plugged into USB or AC power, read from the latest
 * battery status broadcast.
 */
package com.htc.android.mail.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.htc.android.mail.Logger;

public class ChargingChecker {
    
    public static boolean isCharging(Context context) {
        boolean isCharging = false;
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver returns the current sticky battery intent without registering
        // anything.
        Intent batteryChange = context.registerReceiver(null, ifilter);

        if (batteryChange == null) {
            Logger.i("PowerUtil", "Cannot found match filter intent >");
        } else {
            // A missing extra reads as -1. Only USB and AC count, so any other plug type gives
            // false.
            int chargePlug = batteryChange.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            boolean USBCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
            boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
            isCharging = USBCharge || acCharge;
            Logger.i("PowerUtil", " Test Query connected or not > " + isCharging );
        }
        return isCharging;
    }
}
