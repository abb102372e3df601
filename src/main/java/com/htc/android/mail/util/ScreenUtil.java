/*
 * Keeps one process-wide instance that registers a screen-off receiver when it is created. Each
 * broadcast goes through the receiver to notifyScreenOff, which runs the listeners added so far.
 * isScreenOn is a static check that needs no instance.
 */
package com.htc.android.mail.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import java.util.ArrayList;

/**
 * Screen state: whether the screen is on, and listeners run each time it turns off.
 */
public class ScreenUtil {
    private static ScreenUtil instance;

    private final ArrayList<Runnable> screenOffListeners = new ArrayList<Runnable>();

    private ScreenUtil(Context context) {
        context.registerReceiver(new ScreenOffReceiver(this), new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    public static synchronized ScreenUtil getInstance(Context context) {
        if (instance == null) {
            // Only the first call creates the instance and registers the receiver, on the
            // application context rather than the caller's. Later calls ignore their context.
            instance = new ScreenUtil(context.getApplicationContext());
        }
        return instance;
    }

    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing power service counts as the screen being on.
        return pm == null || pm.isInteractive();
    }

    /**
     * The listener runs on the main thread after every screen-off.
     */
    public void addListener(Runnable listener) {
        synchronized (screenOffListeners) {
            screenOffListeners.add(listener);
        }
    }

    void notifyScreenOff() {
        Runnable[] listeners;
        synchronized (screenOffListeners) {
            // The listeners are copied under the lock and run outside it. A listener added during
            // a run waits for the next screen-off, and adding from another thread is not blocked
            // while listeners run.
            listeners = screenOffListeners.toArray(new Runnable[screenOffListeners.size()]);
        }
        for (Runnable listener : listeners) {
            listener.run();
        }
    }

    private static class ScreenOffReceiver extends BroadcastReceiver {
        private final ScreenUtil owner;

        ScreenOffReceiver(ScreenUtil owner) {
            this.owner = owner;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            owner.notifyScreenOff();
        }
    }
}
