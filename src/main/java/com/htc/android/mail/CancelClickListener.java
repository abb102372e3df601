/*
 * Dialog click handler that calls the activity's saveMessage with false and true, whichever button
 * was pressed.
 */
package com.htc.android.mail;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
	final ComposeActivity activity;

	CancelClickListener(ComposeActivity activity)
	{
		this.activity=activity;
	}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.saveMessage(false, true);
    }
};
