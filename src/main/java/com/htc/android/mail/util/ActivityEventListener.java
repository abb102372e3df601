/*
 * Declares callbacks matching an activity's new-intent, key-event and activity-result hooks, so
 * another object can receive those events.
 */
package com.htc.android.mail.util;

import android.content.Intent;
import android.view.KeyEvent;

public interface ActivityEventListener {
    void onNewIntent(Intent intent);
    boolean onKeyEvent(int keyCode, KeyEvent event);
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
