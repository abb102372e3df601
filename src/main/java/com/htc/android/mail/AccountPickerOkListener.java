/*
 * Click handler for the account picker list that turns the tapped row into an account id and
 * returns it to the caller as the activity result.
 */
package com.htc.android.mail;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

class AccountPickerOkListener implements DialogInterface.OnClickListener {
    final AccountListDialogPicker.AccountLoadTask owner;
    AccountPickerOkListener(AccountListDialogPicker.AccountLoadTask task) {
        owner = task;
    }
    public void onClick(DialogInterface dialog, int item) {
        Intent data = new Intent();
        // The row index goes through the activity's getItemId, so the "accountId" extra holds the
        // id for that row rather than the raw position.
        data.putExtra("accountId", owner.activity.getItemId(item));
        owner.activity.setResult(Activity.RESULT_OK, data);
        dialog.dismiss();
        owner.activity.finish();

    }
}
