/*
 * On click, sets isCancelled on the compose activity and then runs its back-request handling.
 */
package com.htc.android.mail;

import android.view.View;

class ComposeSendClickListener implements View.OnClickListener {
    final ComposeActivity activity;

    ComposeSendClickListener(ComposeActivity composeactivity) {
        activity = composeactivity;

    }

    public void onClick(View view) {
        activity.isCancelled = true;
        activity.onBackRequested();
    }
}
