/*
 * Cancel handler for the account picker dialog: when the dialog is cancelled without a choice, it
 * sets RESULT_CANCELED with an empty Intent on the owning task's activity and finishes that
 * activity.
 */
package com.htc.android.mail;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

class AccountPickerCancelListener implements DialogInterface.OnCancelListener
{
    final AccountListDialogPicker.AccountLoadTask owner;
    AccountPickerCancelListener(AccountListDialogPicker.AccountLoadTask task) {
        owner = task;
    }
    public void onCancel(DialogInterface dialog) {
        Intent data = new Intent();
        owner.activity.setResult(Activity.RESULT_CANCELED, data);
        owner.activity.finish();
    }
}
