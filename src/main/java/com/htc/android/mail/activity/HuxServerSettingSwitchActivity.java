/*
 * Shows one checkbox that switches the mail client to a testing server, and the switch works only
 * one way. Turning it on stores the setting, locks the checkbox, clears the stored account data
 * and starts an account sync. On later visits the stored setting shows the box checked and
 * disabled, so it cannot be turned off from this screen. Clicks on the surrounding row go to a
 * separate listener built with this activity.
 */
package com.htc.android.mail.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.htc.android.mail.Account;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.R;
import com.htc.android.mail.util.SharedPreferencesUtil;
import com.htc.android.mail.widget.MailOverLapLayout;
import com.htc.lib1.popup.widget.HtcCheckBox;
import com.htc.lib1.popup.widget.HtcListItem;
import com.htc.lib1.popup.widget.HtcListItem2LineText;

public class HuxServerSettingSwitchActivity extends MailActivity implements CompoundButton.OnCheckedChangeListener {

    static final boolean debug = DebugFlags.debugBuild;

    private final String tag = "HuxServerSettingSwitchActivity";

    HtcCheckBox testingServerCheckBox;
    private HtcListItem testingServerItem;
    private MailOverLapLayout overlapLayout;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.main_hux_server_setting_switch_activity);
        testingServerCheckBox = (HtcCheckBox) findViewById(R.id.testing_server_setting);
        testingServerItem = (HtcListItem) findViewById(R.id.testing_server_setting_listitem);
        // Row clicks are handled apart from the checkbox's own checked-change callback.
        testingServerItem.setOnClickListener(itemClickListener);
        HtcListItem2LineText listItem2LineText = (HtcListItem2LineText) findViewById(R.id.enable_testing_server_setting);
        listItem2LineText.setPrimaryText(R.string.enable_testing_server_setting);
        listItem2LineText.setSecondaryTextVisibility(View.GONE);
        // Once the setting is saved, the box is shown checked and locked on every visit.
        if (SharedPreferencesUtil.isHuxTestingServerSetting(this)) {
            testingServerCheckBox.setChecked(true);
            testingServerCheckBox.setEnabled(false);
        }
        // Set after the saved state is restored, so restoring it does not fire onCheckedChanged
        // and clear the account data again.
        testingServerCheckBox.setOnCheckedChangeListener(this);
        overlapLayout = (MailOverLapLayout) findViewById(R.id.overlap);
        overlapLayout.setInsetActionBar(false);
        overlapLayout.setFitsSystemWindows(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Guards against a configuration change arriving before onCreate has found the layout.
        if (overlapLayout != null) {
            overlapLayout.refreshLayout();
        }
    }

    private void resetTestingServer() {
        SharedPreferencesUtil.clearHuxAccountData(this);
    }

    /**
     * Only checking the box does anything; unchecking is ignored. The flag is saved and the box
     * locked before the account data is cleared and the sync starts, so the sync sees the new
     * server setting.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
        case R.id.testing_server_setting:
            if (isChecked) {
                SharedPreferencesUtil.setHuxTestingServerSetting(this, true);
                testingServerCheckBox.setEnabled(false);
                resetTestingServer();
                Account.AccountSync.sync();
            }
            break;
        default:
            break;
        }
    }

    private View.OnClickListener itemClickListener = new TestingServerSettingClickListener(this);
}
