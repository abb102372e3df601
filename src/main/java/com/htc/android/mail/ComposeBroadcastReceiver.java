/*
 * Routes system broadcasts to the compose screen. Airplane mode changes update its mode field,
 * media mount or unmount refreshes the attachment list, shutdown exits the composer and a
 * user-dictionary insert turns spell checking on; any other action is ignored.
 */
package com.htc.android.mail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.htc.android.mail.compose.SpellCheckUtils;

class ComposeBroadcastReceiver extends BroadcastReceiver {
    final ComposeActivity activity;

    ComposeBroadcastReceiver(ComposeActivity composeactivity) {
        activity = composeactivity;
    }

    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            if (DebugFlags.debugLog) {
                Logger.debug("ComposeActivity", "intent is null");
            }
        } else {
            String action = intent.getAction();
            if (action.equals("android.intent.action.AIRPLANE_MODE")) {
                // Reads the current system setting, not an intent extra. A value of 1 returns at
                // once; any other value falls through to the end with nothing more done.
                activity.mode = Settings.System.getInt(activity.getContentResolver(), "airplane_mode_on", 0);
                if (DebugFlags.debugLog) {
                    Logger.debug("ComposeActivity", (new StringBuilder()).append("ACTION_AIRPLANE_MODE_CHANGED>").append(activity.mode).toString());
                }
                if (activity.mode == 1) {
                    return;
                }
            } else if (!action.equals("android.intent.action.MEDIA_UNMOUNTED") && !action.equals("android.intent.action.MEDIA_MOUNTED")) {
                if (action.equals("android.intent.action.ACTION_SHUTDOWN")) {
                    if (DebugFlags.debugLog) {
                        Logger.debug("ComposeActivity", (new StringBuilder()).append("1. Device will be shutdown, try save as draft if need. ").append(action).toString());
                    }
                    // On shutdown the composer is closed through the activity's own exit path.
                    activity.exitComposeActivity();
                } else {
                    if (action.equals("com.android.settings.USER_DICTIONARY_INSERT")) {
                        if (DebugFlags.debugLog)
                            Logger.debug("ComposeActivity", "Insert dictionary>");
                        SpellCheckUtils.setSpellCheckerEnabled(true);
                    }
                    return;
                }
            } else {
                if (DebugFlags.debugLog) {
                    Logger.debug("ComposeActivity", "SD card mount/unmount event!");
                }
                // The attachment list is rebuilt on every mount or unmount event.
                activity.refreshAttachList();
            }
        }
    }
}
