/*
 * Theme listener for TranslucentActivity. For theme kinds 0 and 1 it sets themeChanged, which the
 * next onResume turns into a finish. It also resets list colours and cached drawables and
 * refreshes checked states.
 */
package com.htc.android.mail.activity;

import com.htc.android.mail.util.ListItemUtil;
import com.htc.android.mail.util.ThemeUtil;
import com.htc.android.mail.widget.MailListItem;
import com.htc.lib1.cc.event.CcEventHub;

class TranslucentThemeListener
    implements CcEventHub.ThemeChangeListener
{
    final TranslucentActivity activity;

    TranslucentThemeListener(TranslucentActivity activity1)
    {
        activity = activity1;
    }

    public void onThemeChange(int whichTheme)
    {
        if(0 == whichTheme || 1 == whichTheme) {
            activity.themeChanged = true;
            ListItemUtil.resetColors();
            ThemeUtil.clearCachedDrawables();
            MailListItem.setCheckedStates();
        }
    }
}
