/*
 * Shows why the app cannot go on after the user declined permissions and offers a button to fix
 * it. The permission names come from the permission_desired extra, which the base request activity
 * fills in for a denied foreground request. PermissionUtils turns those names into the body text,
 * and GivePermissionClickListener sends the user to the app's settings.
 */
package com.htc.android.mail.activity.permission;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.android.mail.R;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.util.ListItemUtil;
import com.htc.android.mail.util.PermissionUtils;
import com.htc.android.mail.widget.MailActionBarExt;
import com.htc.lib1.popup.widget.HtcRimButton;

/**
 * Placeholder screen shown when required permissions were declined; offers a button
 * that leads the user to grant them.
 */
public class LandingPageActivity extends MailActivity {
    
    /**
     * Holds this activity itself, kept as a Context for the layout and text helpers below.
     */
    private Context context; 
    private MailActionBarExt actionBarHelper = null;
    
    private TextView messageView;
    private HtcRimButton permissionButton; 

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.main_landing_page);
        Intent intent = getIntent();
        // The body text and the action bar are only set up when a launching intent is present. The
        // text is built before the action bar.
        if (null != intent) {
                Bundle data = intent.getExtras();
                // The extra is read back as a String[]; the base activity stores it with putExtra
                // of a String array under the same key.
                String[] permissions = (String[]) data.get("permission_desired");
                showPermissionText(permissions);
                setupActionBar();
        }
    }
    
    private void setupActionBar(){
        actionBarHelper = new MailActionBarExt(this, getActionBar());
        actionBarHelper.configureActionBar();
        actionBarHelper.setPrimaryText(R.string.htc_mail_app);
    }
    
    private void showPermissionText(String[] permissions) {
        LinearLayout container = (LinearLayout) findViewById(R.id.container);
        // Only horizontal padding is set, using the medium list margin on both sides; top and
        // bottom stay at zero.
        container.setPadding(ListItemUtil.getMarginM(context), 0, ListItemUtil.getMarginM(context), 0);
        messageView = (TextView)findViewById(R.id.textView);
        messageView.setText(PermissionUtils.generateLandingPageBody(context, permissions));
        permissionButton = (HtcRimButton)findViewById(R.id.permissionButton);
        permissionButton.setText(R.string.permission_landing_page_give_permission);
        // The click handler keeps a reference to this activity so it can finish it after opening
        // settings.
        permissionButton.setOnClickListener(
            new GivePermissionClickListener(this));
    }
    
}
