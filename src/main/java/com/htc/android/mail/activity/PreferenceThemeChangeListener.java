/*
 * Theme callback registered by MailPreferenceActivity. On phases 0 and 1 it sets the activity's
 * themeChanged flag, which the next onResume turns into a recreate. It then calls
 * ListItemUtil.resetColors, ThemeUtil.clearCachedDrawables, MailListItem.setCheckedStates and
 * ThemeUtil.loadThemeFilesAsync. Other phases are only logged under debug logging.
 */
package com.htc.android.mail.activity;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.util.ListItemUtil;
import com.htc.android.mail.util.ThemeUtil;
import com.htc.android.mail.widget.MailListItem;
import com.htc.lib1.cc.theme.CcEventHub;

class PreferenceThemeChangeListener implements CcEventHub.ThemeChangeCallback {
    final MailPreferenceActivity activity;

    PreferenceThemeChangeListener(MailPreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onThemeChange(final int phase) {
        if (MailSettings.debugLog) Logger.debug(MailPreferenceActivity.TAG, "onThemeChange>" + phase);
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
