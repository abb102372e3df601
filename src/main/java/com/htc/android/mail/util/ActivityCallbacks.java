/*
 * Extends the activity event callbacks with visibility, pause, resume and destroy hooks.
 */
package com.htc.android.mail.util;

public interface ActivityCallbacks extends ActivityEventListener {
    void setVisible2(boolean visible);
    void onPause3();
    void onResume2();
    void onDestroy2();
}
