/*
 * Theme listener for MailSlidingActivity. For theme kinds 0 and 1 it marks the activity as
 * theme-changed, resets list item colours and cached drawables, refreshes MailListItem checked
 * states, and starts loading theme files asynchronously. It ignores every other kind.
 */
package com.htc.android.mail.activity;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.util.ListItemUtil;
import com.htc.android.mail.util.ThemeUtil;
import com.htc.android.mail.widget.MailListItem;
import com.htc.lib1.cc.event.CcEventHub;

class ThemeChangeListener2
    implements CcEventHub.ThemeChangeListener
{

    final MailSlidingActivity activity;

    ThemeChangeListener2(MailSlidingActivity activity1)
    {
        activity = activity1;
    }

    public void onThemeChange(int whichTheme)
    {
        if(DebugFlags.debugLog)
            Logger.log("MailSlidingActivity", "onThemeChange>" + whichTheme);
        if(whichTheme == 0 || 1 == whichTheme)
        {
            // The flag is only set here; the activity decides what to do with it.
            activity.themeChanged = true;
            ListItemUtil.resetColors();
            ThemeUtil.clearCachedDrawables();
            MailListItem.setCheckedStates();
            ThemeUtil.loadThemeFilesAsync(activity.context);
        }
    }
}
