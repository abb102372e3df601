// Stand-in for the device maker's notification feature wrapper
// (com.htc.lib1.cc.wrap.HtcWrapFeatureSpecialPriority_NotificationUtil): marks a feature on a notification as a boolean
// extra, which the maker's notification shade reads.
package com.htc.lib1.cc.wrap;

import android.app.Notification;

public final class HtcWrapFeatureSpecialPriority_NotificationUtil {

    private HtcWrapFeatureSpecialPriority_NotificationUtil() {
    }

    public static void enableFeature(Notification notification, String feature) {
        notification.extras.putBoolean(feature, true);
    }
}
