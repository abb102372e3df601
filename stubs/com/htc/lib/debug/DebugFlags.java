// Stand-in for the device maker's debug switch (com.htc.lib.debug.DebugFlags): on for debuggable builds of the system
// (build type other than "user").
package com.htc.lib.debug;

import android.os.Build;

public final class DebugFlags {

    public static final boolean enabled = !"user".equals(Build.TYPE);

    private DebugFlags() {
    }
}
