package com.htc.android.mail.eassvc.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Requests of the device manager: add or delete an account, report the device.
 */
public class MdmHelper {
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_FAILURE = -1;
    public static final String ACTION_DELETE_RESULT = "com.htc.android.mail.eassvc.account.mdm.DELETE_RESULT";
    public static final String ACTION_DEVICE_ID = "com.htc.android.mail.eassvc.device.mdm.ID";

    /** The account settings of an add request (the keys addAccount2 reads). */
    public static Bundle toAccountBundle(Intent intent) {
        // The extras are copied, so adding the flag leaves the request intent unchanged. With no
        // extras, the bundle holds only the flag.
        Bundle b = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
        // Always set to true; every bundle from here carries it.
        b.putBoolean("needMDMResponse", true);
        return b;
    }

    public static void sendDeleteResult(Intent request, int result, Context context, long accountId) {
        Intent answer = new Intent(ACTION_DELETE_RESULT);
        answer.putExtra("result", result);
        // The address is echoed from the request so the answer can be matched; it is null when the
        // request had none.
        answer.putExtra("emailAddr", request.getStringExtra("emailAddr"));
        answer.putExtra("accountId", accountId);
        context.sendBroadcast(answer);
    }

    /** Sends the Exchange device id and type to the device manager. */
    public static void report(Context context) {
        Intent answer = new Intent(ACTION_DEVICE_ID);
        answer.putExtra("deviceId", DeviceInfo.getDeviceId(context));
        answer.putExtra("deviceType", DeviceInfo.getDeviceType(context));
        context.sendBroadcast(answer);
    }
}
