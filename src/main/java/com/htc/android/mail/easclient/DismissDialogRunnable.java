/*
 * When run, dismisses the dialogs held by the policy confirmation activity's FragmentManager
 * through DialogUtil, so the dismissal can be queued as a Runnable.
 */
package com.htc.android.mail.easclient;

import com.htc.android.mail.util.DialogUtil;

class DismissDialogRunnable
    implements Runnable
{

    final EASPolicyConfirmDialog dialog;

    @Override
    public void run()
    {
        DialogUtil.dismissDialogs(dialog.getFragmentManager());
    }

    DismissDialogRunnable(EASPolicyConfirmDialog easpolicyconfirmdialog)
    {
        dialog = easpolicyconfirmdialog;
    }
}
