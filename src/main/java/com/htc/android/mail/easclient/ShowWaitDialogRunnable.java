/*
 * Shows dialog id 1021, the id PolicyDialogFactory builds specially. It goes through the policy
 * confirmation activity's FragmentManager, with its policyListener and false passed to DialogUtil.
 */
package com.htc.android.mail.easclient;

import com.htc.android.mail.util.DialogUtil;

class ShowWaitDialogRunnable
    implements Runnable
{

    final EASPolicyConfirmDialog dialog;

    @Override
    public void run()
    {
        DialogUtil.showDialogFragment(dialog.getFragmentManager(), 1021, null, dialog.policyListener, false);
    }

    ShowWaitDialogRunnable(EASPolicyConfirmDialog easpolicyconfirmdialog)
    {
        dialog = easpolicyconfirmdialog;
    }
}
