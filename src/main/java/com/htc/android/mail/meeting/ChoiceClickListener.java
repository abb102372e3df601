/*
 * Stores the tapped row as the selected index of a SingleChoiceDialog, so the OK handler can read
 * it later through getSelectIndex.
 */
package com.htc.android.mail.meeting;

import android.content.DialogInterface;

import com.htc.android.mail.widget.SingleChoiceDialog;

final class ChoiceClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The cast throws ClassCastException if this listener is attached to any other dialog
        // type.
        SingleChoiceDialog cdialog = (SingleChoiceDialog) dialog;
        cdialog.setSelectIndex(which);
    }
}
