/*
 * Debug settings screen whose four check boxes show and toggle static logging and build flags in
 * DebugFlags. onCreate binds the views, registers this activity as the listener for every box,
 * then checks each box from its flag. onCheckedChanged writes a box's new state back to the
 * matching flag. The flags are plain static fields, so changes last only as long as the process,
 * and their values are logged when the screen is destroyed.
 */
package com.htc.android.mail;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.widget.MailOverLapLayout;

public class DebugActivity extends MailActivity implements CompoundButton.OnCheckedChangeListener {

    private TextView versionView;
    private CheckBox debugCheckBox, debugDetailCheckBox, debugExchangeCheckBox,
            rdVersionCheckBox;
    private MailOverLapLayout overlapLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_debug_activity);
        versionView = (TextView) findViewById(R.id.version);

        debugCheckBox = (CheckBox) findViewById(R.id.debug);
        debugDetailCheckBox = (CheckBox) findViewById(R.id.debug_detail);
        debugExchangeCheckBox = (CheckBox) findViewById(R.id.debug_exchange);
        rdVersionCheckBox = (CheckBox) findViewById(R.id.rd_version);

        // The listeners are registered before the boxes are set below. A setChecked that changes a
        // box fires onCheckedChanged, which only writes the same flag value back.
        debugCheckBox.setOnCheckedChangeListener(this);
        debugDetailCheckBox.setOnCheckedChangeListener(this);
        debugExchangeCheckBox.setOnCheckedChangeListener(this);
        rdVersionCheckBox.setOnCheckedChangeListener(this);

        // set value
        versionView.setText(getString(R.string.ap_version_id));
        debugCheckBox.setChecked(DebugFlags.debugLog);
        // The detail box maps to verboseCharsetLog and the Exchange box to debugBuild;
        // onCheckedChanged keeps the same pairing.
        debugDetailCheckBox.setChecked(DebugFlags.verboseCharsetLog);
        debugExchangeCheckBox.setChecked(DebugFlags.debugBuild);
        rdVersionCheckBox.setChecked(DebugFlags.rdVersion);

        overlapLayout = (MailOverLapLayout) findViewById(R.id.overlap);
        overlapLayout.setInsetActionBar(false);
        overlapLayout.setFitsSystemWindows(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // overlapLayout is assigned only in onCreate, hence the null check before refreshing it
        // for the new configuration.
        if (overlapLayout != null) {
            overlapLayout.refreshLayout();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Ids not listed here fall through without changing any flag.
        switch (buttonView.getId()) {
        case R.id.debug:
            DebugFlags.debugLog = isChecked;
            break;
        case R.id.debug_detail:
            DebugFlags.verboseCharsetLog = isChecked;
            break;
        case R.id.debug_exchange:
            DebugFlags.debugBuild = isChecked;
            break;
        case R.id.rd_version:
            DebugFlags.rdVersion = isChecked;
            break;
        }

    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
        Log.i("DebugActivity", "debug="+DebugFlags.debugLog +", detail_debug="+DebugFlags.verboseCharsetLog+", Exchange_debug="+DebugFlags.debugBuild+", RD_version="+DebugFlags.rdVersion);
    }

}
