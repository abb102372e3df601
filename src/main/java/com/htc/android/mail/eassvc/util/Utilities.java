package com.htc.android.mail.eassvc.util;

import android.content.Context;

/**
 * App state checks of the notifications.
 */
public class Utilities {
    /**
     * The check itself is EasCommonUtil's.
     */
    public static boolean isMailInForeground(Context context) {
        return EasCommonUtil.isMailInForeground(context);
    }
}
