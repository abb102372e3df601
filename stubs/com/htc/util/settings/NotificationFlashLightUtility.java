// Stand-in for the device maker's notification light setting (com.htc.util.settings.NotificationFlashLightUtility):
// reads the maker's global setting "htc_notification_light_email", where 1 means the light is on for mail.
package com.htc.util.settings;

import android.content.Context;
import android.provider.Settings;

public final class NotificationFlashLightUtility {

    private NotificationFlashLightUtility() {
    }

    public static boolean getEmail(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), "htc_notification_light_email", -1) == 1;
    }
}
