package com.htc.android.mail.eassvc.util;

import android.content.Context;
import android.content.Intent;

/**
 * Answers of the service to device management requests.
 */
public class Strings {
    public static final String ACTION_MDM_RESULT = "com.htc.android.mail.eassvc.account.mdm.RESULT";

    /** Tells the device manager how adding an account it asked for ended (the add result code). */
    public static void sendMdmResult(int result, Context context) {
        // The code is sent as given. Unlike the delete result, this answer carries no account id
        // or address.
        Intent intent = new Intent(ACTION_MDM_RESULT);
        intent.putExtra("result", result);
        context.sendBroadcast(intent);
    }
}
