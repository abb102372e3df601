/*
 * Shows dialog fragment 1060 through DialogUtil with no arguments and the activity's
 * dialogListener, and marks the draft changed at click time, before any choice is made in the
 * dialog.
 */
package com.htc.android.mail;

import android.view.View;

import com.htc.android.mail.util.DialogUtil;

class PickerMenuClickListener1060 implements View.OnClickListener {
    final ComposeActivity activity;

    PickerMenuClickListener1060(ComposeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        DialogUtil.showDialogFragment(activity.getFragmentManager(), 1060, null, activity.dialogListener);
        activity.markChanged();
    }
}
