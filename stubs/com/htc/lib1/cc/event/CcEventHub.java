// Stand-in for the event hub of the device maker's widget library (com.htc.lib1.cc.event.CcEventHub): the same hub as
// com.htc.lib1.cc.theme.CcEventHub under the listener names its callers use.
package com.htc.lib1.cc.event;

import android.content.Context;

public final class CcEventHub {

    /** Told of an event of a type it was registered for. */
    public interface ThemeChangeListener extends com.htc.lib1.cc.theme.CcEventHub.ThemeChangeCallback {
    }

    private CcEventHub() {
    }

    public static void registerListener(Context context, int type, ThemeChangeListener listener) {
        com.htc.lib1.cc.theme.CcEventHub.registerThemeChangeCallback(context, type, listener);
    }

    public static void unregisterListener(int type, ThemeChangeListener listener) {
        com.htc.lib1.cc.theme.CcEventHub.unregisterThemeChangeCallback(type, listener);
    }

    public static void sendEvent(Context context, int type) {
        com.htc.lib1.cc.theme.CcEventHub.notifyThemeEvent(context, type);
    }
}
