/*
 * Lazily starts a single HandlerThread and wraps its Looper in one shared BackgroundHandler. Work
 * posted through getInstance runs on that thread, one message at a time, instead of on the
 * caller's thread. The first call creates the handler, and later calls return the same object.
 */
package com.htc.android.mail.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/** BackgroundHandler defines a background thread and 
 * provide the Handler for clients to post the job */
public class BackgroundHandler extends Handler {
    private static Looper backgroundLooper = null;
    private static Handler instance = null;
    
    /**
     * Reached only from getInstance while holding the class lock. The thread is started before
     * getLooper, which waits until the thread's looper exists.
     */
    private static Looper getBackgroundLooper() {
        if (backgroundLooper == null) {
            HandlerThread backgroundThread = new HandlerThread("BackGroundHandler");
            backgroundThread.start();
            backgroundLooper = backgroundThread.getLooper();
        }
        return backgroundLooper;
    }
    
    public static Handler getInstance() {
        if (instance == null) {
            synchronized (BackgroundHandler.class) {
                if (instance == null) {
                    instance = new BackgroundHandler(getBackgroundLooper());
                }
            }
        }
        return instance;
    }
    
    public BackgroundHandler(Looper looper) {
        super(looper);
    }
}
