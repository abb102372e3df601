// Stand-in for the device maker's system wrapper (com.htc.lib2.opensense.util.SystemWrapper): reads system properties
// through android.os.SystemProperties.
package com.htc.lib2.opensense.util;

public final class SystemWrapper {

    private SystemWrapper() {
    }

    public static final class SystemProperties {
        private SystemProperties() {
        }

        public static int getInt(String key, int defaultValue) {
            return android.os.SystemProperties.getInt(key, defaultValue);
        }
    }
}
