/*
 * Theme callback that MailActivity registers for types 0 and 1. On phases 0 and 1 it sets
 * themeChanged, which the next onResume treats as a reason to recreate. It then calls
 * ListItemUtil.resetColors, ThemeUtil.clearCachedDrawables, MailListItem.setCheckedStates and
 * ThemeUtil.loadThemeFilesAsync. Other phases only reach the debug log.
 */
package com.htc.android.mail.activity;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.util.ListItemUtil;
import com.htc.android.mail.util.ThemeUtil;
import com.htc.android.mail.widget.MailListItem;
import com.htc.lib1.cc.theme.CcEventHub;

class ThemeChangeListener implements CcEventHub.ThemeChangeCallback {
    final MailActivity activity;

    ThemeChangeListener(MailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onThemeChange(final int phase) {
        if (MailSettings.debugLog) Logger.debug(MailActivity.TAG, "onThemeChange>" + phase);
        switch (phase) {
            case 0:
            case 1:
                activity.themeChanged = true;
                ListItemUtil.resetColors();
                ThemeUtil.clearCachedDrawables();
                MailListItem.setCheckedStates();
                ThemeUtil.loadThemeFilesAsync(activity.context);
                break;
        
            default:
                break;
        }
    }
}
