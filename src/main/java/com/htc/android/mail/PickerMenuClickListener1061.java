/*
 * Shows dialog fragment 1061 through DialogUtil with no arguments and the activity's
 * dialogListener, and marks the draft changed at click time, before any choice is made in the
 * dialog.
 */
package com.htc.android.mail;

import android.view.View;

import com.htc.android.mail.util.DialogUtil;

class PickerMenuClickListener1061 implements View.OnClickListener {
    final ComposeActivity activity;

    PickerMenuClickListener1061(ComposeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        DialogUtil.showDialogFragment(activity.getFragmentManager(), 1061, null, activity.dialogListener);
        activity.markChanged();
    }
}
