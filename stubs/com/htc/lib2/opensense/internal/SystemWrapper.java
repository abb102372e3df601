// Stand-in for the device maker's system wrapper (com.htc.lib2.opensense.internal.SystemWrapper): reads system
// properties through android.os.SystemProperties.
package com.htc.lib2.opensense.internal;

public final class SystemWrapper {

    private SystemWrapper() {
    }

    public static final class SystemProperties {
        private SystemProperties() {
        }

        public static String get(String key, String defaultValue) {
            return android.os.SystemProperties.get(key, defaultValue);
        }

        public static int getInt(String key, int defaultValue) {
            return android.os.SystemProperties.getInt(key, defaultValue);
        }
    }

    public static final class PropertyReader {
        private PropertyReader() {
        }

        public static boolean getBoolean(String key, boolean defaultValue) {
            return android.os.SystemProperties.getBoolean(key, defaultValue);
        }
    }
}
