/*
 * Dialog hook for the mail list tab: creates an alert dialog for ID 2001 from the tab's activity
 * and returns null for every other ID. customizeDialog only logs the dialog ID.
 */
package com.htc.android.mail;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.htc.android.mail.util.DialogUtil;

class MailListDialogListener implements DialogUtil.AppDialogFragment.DialogHook {

    final MailListTabFragment tab;

    MailListDialogListener(MailListTabFragment maillisttabfragment) {
        tab = maillisttabfragment;
    }

    @Override
    public Dialog createDialog(int i, Bundle bundle) {
        Dialog dialog = null;

        if (MailListTabFragment.debug)
            Logger.debug("MailListTab", "onCreateDialog>");

        // Any ID other than 2001 falls through to default and returns null.
        switch (i) {
        case 2001:
            if (MailListTabFragment.debug)
                Logger.debug("MailListTab", "progress_small>>2");
            // Passes no arguments and no click listener, so DialogUtil alone decides the dialog's
            // content and buttons for this ID.
            dialog = DialogUtil.createHtcAlertDialog(tab.getActivity(), i, (Bundle) null,
                    (DialogInterface.OnClickListener) null);
            break;
        default:
            break;
        }
        return dialog;
    }

    @Override
    public void customizeDialog(int i, Dialog dialog, Bundle bundle) {
        if (MailListTabFragment.debug)
            Logger.debug("MailListTab", "onPrepareDialog>" + i);
    }
}
