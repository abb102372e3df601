// Stand-in for the device maker's Exchange support switch under its shrunk name (com.htc.a.a_2): b() tells whether the
// device offers Exchange accounts; on unless the system property persist.mail.eas_enabled is false.
package com.htc.a;

public final class a_2 {

    private a_2() {
    }

    public static boolean b() {
        return android.os.SystemProperties.getBoolean("persist.mail.eas_enabled", true);
    }
}
