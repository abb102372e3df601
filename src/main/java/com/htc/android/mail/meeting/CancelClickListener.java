/*
 * Cancels the dialog whose button was pressed, whatever that button's index.
 */
package com.htc.android.mail.meeting;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        dialog.cancel();
    }
}
