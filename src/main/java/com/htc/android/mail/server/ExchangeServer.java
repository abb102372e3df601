package com.htc.android.mail.server;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * The Exchange connection state the older server search screen checks before a query.
 */
public class ExchangeServer {
    /** The Exchange server of this process; null until one is created. */
    public static ExchangeServer mService;

    private final Context context;

    public ExchangeServer(Context context) {
        // The application context is kept, since this object can outlive its caller through the
        // static mService.
        this.context = context.getApplicationContext();
    }

    /** 1 in airplane mode, 2 while roaming, 0 otherwise. */
    public int getPhoneStatus() {
        // Airplane mode is checked first, so it wins over roaming.
        if (Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0) {
            return 1;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.isNetworkRoaming()) {
            return 2;
        }
        return 0;
    }
}
