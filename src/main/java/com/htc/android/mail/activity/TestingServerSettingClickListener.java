/*
 * Toggles the testing-server check box of HuxServerSettingSwitchActivity on each click, and logs
 * the click first when the activity's debug flag is set.
 */
package com.htc.android.mail.activity;

import android.view.View;

import com.htc.android.mail.Logger;

class TestingServerSettingClickListener implements android.view.View.OnClickListener {
    final HuxServerSettingSwitchActivity activity;

    TestingServerSettingClickListener(HuxServerSettingSwitchActivity huxserversettingswitchactivity) {
        activity = huxserversettingswitchactivity;
    }

    @Override
    public void onClick(View view) {
        if(HuxServerSettingSwitchActivity.debug)
            Logger.debug("HuxServerSettingSwitchActivity", "HtcCheckBox mTestingServerSettingCB is clicked");
        // The new state is always the opposite of the current one: checked becomes unchecked and
        // unchecked becomes checked.
        if(activity.testingServerCheckBox.isChecked())
            activity.testingServerCheckBox.setChecked(false);
        else
            activity.testingServerCheckBox.setChecked(true);
    }
}
