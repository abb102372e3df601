// Stand-in for the device maker's system wrapper under its shrunk name (com.htc.lib2.opensense.a.a_2): a_3.a reads an
// integer system property through android.os.SystemProperties.
package com.htc.lib2.opensense.a;

public final class a_2 {

    private a_2() {
    }

    public static final class a_3 {
        private a_3() {
        }

        public static int a(String key, int defaultValue) {
            return android.os.SystemProperties.getInt(key, defaultValue);
        }
    }
}
