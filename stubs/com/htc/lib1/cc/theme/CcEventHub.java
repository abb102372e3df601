// Stand-in for the theme event hub of the device maker's widget library (com.htc.lib1.cc.theme.CcEventHub): callbacks
// registered per event type are told, on the main thread, of each event of that type sent by the program.
package com.htc.lib1.cc.theme;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public final class CcEventHub {

    /** Told of an event of a type it was registered for. */
    public interface ThemeChangeCallback {
        void onThemeChange(int type);
    }

    private static final SparseArray<List<ThemeChangeCallback>> callbacks = new SparseArray<List<ThemeChangeCallback>>();
    private static Handler mainHandler;

    private CcEventHub() {
    }

    public static void registerThemeChangeCallback(Context context, int type, ThemeChangeCallback callback) {
        synchronized (callbacks) {
            List<ThemeChangeCallback> list = callbacks.get(type);
            if (list == null) {
                list = new ArrayList<ThemeChangeCallback>();
                callbacks.put(type, list);
            }
            if (!list.contains(callback)) list.add(callback);
        }
    }

    public static void unregisterThemeChangeCallback(int type, ThemeChangeCallback callback) {
        synchronized (callbacks) {
            List<ThemeChangeCallback> list = callbacks.get(type);
            if (list != null) list.remove(callback);
        }
    }

    /** Tells the callbacks of that type, on the main thread. */
    public static void notifyThemeEvent(Context context, final int type) {
        final List<ThemeChangeCallback> targets;
        synchronized (callbacks) {
            List<ThemeChangeCallback> list = callbacks.get(type);
            targets = list == null ? new ArrayList<ThemeChangeCallback>() : new ArrayList<ThemeChangeCallback>(list);
            if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        }
        Runnable dispatch = new Runnable() {
            @Override
            public void run() {
                for (ThemeChangeCallback c : targets) c.onThemeChange(type);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) dispatch.run();
        else mainHandler.post(dispatch);
        com.htc.lib1.cc.util.CcEventHub.notifyObservers(type);
    }
}
