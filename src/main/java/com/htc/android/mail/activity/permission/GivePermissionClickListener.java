/*
 * Landing-page button handler that opens the system settings screen for the mail package so the
 * user can grant permissions there, then closes the landing page.
 */
package com.htc.android.mail.activity.permission;

import android.view.View;

import com.htc.android.mail.util.PermissionUtils;

class GivePermissionClickListener implements View.OnClickListener {

    final LandingPageActivity activity;

    GivePermissionClickListener(LandingPageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        PermissionUtils.openAppSettings(activity, "com.htc.android.mail");
        activity.finish();
    }
}
