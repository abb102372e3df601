/*
 * Broadcast receiver that clears the list item caches when a font style change broadcast arrives,
 * and logs each step only while DebugFlags.debugLog is set.
 */
package com.htc.android.mail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.htc.android.mail.util.ListItemUtil;

public class FontChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DebugFlags.debugLog)
            Logger.debug("FontSizeChangeReceiver", "FontChangeReceiver onReceive");
        // A null intent or a null action ends the call with only a debug log, so nothing is
        // cleared.
        if (intent == null) {
            if (DebugFlags.debugLog)
                Logger.debug("FontSizeChangeReceiver", "intent == null");
            return;
        } else if (intent.getAction() == null) {
            if (DebugFlags.debugLog)
                Logger.debug("FontSizeChangeReceiver", "intent.getAction == null");
            return;
        } else if ("com.htc.intent.action.FONT_STYLE_CHANGED".equals(intent.getAction())) {
            if (DebugFlags.debugLog)
                Logger.debug("FontSizeChangeReceiver", "FontStyleChange >");
            ListItemUtil.clearCaches(context);
            
        }
    }

}
