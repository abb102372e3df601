/*
 * Click handler that calls the activity's saveMessage with true and true for any view clicked.
 */
package com.htc.android.mail;

import android.view.View;

class SaveClickListener implements View.OnClickListener {
    final ComposeActivity activity;

    SaveClickListener(ComposeActivity activity)
    {
        this.activity=activity;
    }

    @Override
    public void onClick(View v){
        activity.saveMessage(true, true);
    }
};
