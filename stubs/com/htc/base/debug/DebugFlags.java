// Stand-in for the device maker's debug switch (com.htc.base.debug.DebugFlags): on for debuggable builds of the system
// (build type other than "user").
package com.htc.base.debug;

import android.os.Build;

public final class DebugFlags {

    public static final boolean DEBUG = !"user".equals(Build.TYPE);

    private DebugFlags() {
    }
}
