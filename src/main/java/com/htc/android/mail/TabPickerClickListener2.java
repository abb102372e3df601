/*
 * Opens the recipient picker from createRecipientIntent on tab 2 via arg_target_tab, using request
 * code 24, which the tab 0 and tab 1 listeners also use.
 */
package com.htc.android.mail;

import android.content.Intent;
import android.view.View;

class TabPickerClickListener2 implements View.OnClickListener {
    final ComposeActivity activity;

    TabPickerClickListener2(ComposeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = activity.createRecipientIntent();
        intent.putExtra("arg_target_tab", 2);
        activity.startActivityForResult(intent, 24);
    }

}
