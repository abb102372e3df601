/*
 * Decline button of the existing-Exchange restore prompt. It replaces the shown dialogs with the
 * wait spinner and posts result 19 to the owner's handler, reaching the activity through
 * DialogCallbacks.
 */
package com.htc.android.mail.huxservice;

import android.content.DialogInterface;

import com.htc.android.mail.util.DialogUtil;

class RestoreCancelListener implements DialogInterface.OnClickListener {
    final DialogCallbacks owner;
    RestoreCancelListener(DialogCallbacks owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DialogUtil.dismissDialogs(owner.owner.getFragmentManager());
        DialogUtil.showDialogFragment(owner.owner.getFragmentManager(),
            1021, null, owner.owner.dialogCallback,  false);
        owner.owner.handler.postResult(19, null);
    }
}
