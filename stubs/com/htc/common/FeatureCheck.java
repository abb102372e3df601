// Stand-in for the device maker's device-policy feature check (com.htc.common.FeatureCheck): the maker's policy
// extensions are there when DevicePolicyManager has their methods, which a stock system lacks.
package com.htc.common;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

public final class FeatureCheck {

    /** Thrown when a device-policy extension of the maker can't be used. */
    public static class HtcDeviceException extends Exception {
        public HtcDeviceException() {
            super();
        }

        public HtcDeviceException(String message) {
            super(message);
        }
    }

    private FeatureCheck() {
    }

    public static boolean isSupported() {
        try {
            DevicePolicyManager.class.getMethod("setAllowBT", ComponentName.class, int.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }
}
