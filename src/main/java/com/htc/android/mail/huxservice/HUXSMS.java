/*
 * Handles broadcast intents and dispatches on the intent action. A PIN notification hands its
 * extra to HuxProvController.smsPinReceived2, and an account notification hands its extra to
 * HuxProvController.requestSync. A new-mail notification parses a "new/total" payload into two
 * counts, logs them, and then calls DirectPushService.receiveHuxSms followed by
 * DirectPushService.startSync with a fixed id. Actions that match none of the three are ignored.
 */
package com.htc.android.mail.huxservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.mailservice.DirectPushService;

public class HUXSMS extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int new_mail_count = 0;
        int total_mail_count = 0;
        String action = intent.getAction();
        if ("com.htc.mms.PIN_NOTIFICATION".equals(action)) {
            String key = "PIN_NOTIFICATION";
            String value = intent.getStringExtra(key);
            // A missing or empty extra skips the controller call, but the log line below still
            // runs.
            if (value != null && value.length() > 0)
                HuxProvController.smsPinReceived2(context, value);
            Log.d("HUXSMS", "*HUXSMS notify(" + action + ") key(" + key + ")");
        } else if ("com.htc.mms.ACCOUNT_NOTIFICATION".equals(action)) {
            String key = "ACCOUNT_CHANGE_NOTIFICATION";
            String value = intent.getStringExtra(key);
            if (value != null && value.length() > 0)
                HuxProvController.requestSync(context, value);
            Log.d("HUXSMS", "*HUXSMS notify(" + action + ") key(" + key + ") val(" + value + ")");
        } else if ("com.htc.mms.NEW_MAIL_NOTIFICATION".equals(action)) {
            String key = "NEW_MAIL_NOTIFICATION";
            String value = intent.getStringExtra(key);
            // Null becomes "", which "".split("/") turns into [""], so both counts end up 0.
            value = (value == null) ? "" : value.trim();
            // payload is "new/total"
            String[] strArray = value.split("/");
            // For example, "3/10" gives new 3 and total 10, while "5" gives new 5 and leaves total
            // at 0.
            if (strArray.length >= 1)
                new_mail_count = parseCount(strArray[0]);
            if (strArray.length >= 2)
                total_mail_count = parseCount(strArray[1]);
            Log.d("HUXSMS", " new_mail_count=" + new_mail_count);
            Log.d("HUXSMS", " total_mail_count=" + total_mail_count);
            if (MailSettings.debugLog)
                Logger.debug("HUXSMS", "sms new mail notification");
            // Runs whatever the parsed counts are, because the counts are only logged.
            DirectPushService.receiveHuxSms(context, 9223372036854775805L);
            DirectPushService.startSync(context, 9223372036854775805L);
            Log.d("HUXSMS", "*HUXSMS notify(" + action + ") key(" + key + ") val(" + value + ")");
        }
    }

    /**
     * Returns 0 for any input Integer.parseInt rejects, for example "abc", "" or " 10" from a
     * payload of "3 / 10", because the parts are not trimmed.
     */
    int parseCount(String str) {
        int count = 0;
        try {
            count = Integer.parseInt(str);
        } catch (Exception ignore) {
        }
        return count;
    }
}
