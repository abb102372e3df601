/*
 * Starts the location picker activity for a result with request code 34, passing 4 under the
 * ShowMenuItems extra.
 */
package com.htc.android.mail;

import android.content.Intent;
import android.view.View;

class LocationPickerClickListener implements View.OnClickListener {
    final ComposeActivity activity;

    LocationPickerClickListener(ComposeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The intent carries only an action string and no data URI.
        Intent intent = new Intent("com.htc.android.locationpicker", null);
        intent.putExtra("ShowMenuItems", 4);
        activity.launchActivityForResult(intent, 34);
    }

}
