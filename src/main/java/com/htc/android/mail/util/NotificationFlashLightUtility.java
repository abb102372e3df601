/*
 * Reads the email notification light settings from global system settings, using -1 when a setting
 * is absent and logging each value when debug logging is on.
 */
package com.htc.android.mail.util;

import android.content.Context;
import android.provider.Settings;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;

public class NotificationFlashLightUtility {
    public static boolean isEmailLightEnabled( Context context ) {
        int flag = Settings.Global.getInt(context.getContentResolver(), "htc_notification_light_email", -1);
        if (MailSettings.debugLog) {
            Logger.log("NotificationFlashLightUtility", "getEmail>" + flag);
        }
        // Only a stored value of exactly 1 counts as enabled; a missing value (-1) or any other
        // value means disabled.
        return (1 == flag);
    }

    public static int getEmailLightColor( Context context ) {
        int color = Settings.Global.getInt(context.getContentResolver(), "htc_notification_light_email_color", -1);
        if (MailSettings.debugLog) {
            Logger.log("NotificationFlashLightUtility", "getEmailColor>" + color);
        }
        return color;
    }
}
