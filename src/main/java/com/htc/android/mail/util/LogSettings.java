/*
 * Keeps a private copy of the debug-log flag, read once at class load.
 */
package com.htc.android.mail.util;

import com.htc.android.mail.DebugFlags;

public class LogSettings {
    private static boolean debugEnabled = DebugFlags.debugLog;
}
