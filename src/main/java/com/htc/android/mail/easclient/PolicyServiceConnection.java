/*
 * Binding callback for the policy confirmation activity. Once the PIM service connects, it stores
 * the service interface on the activity and wakes any thread waiting on this object. It then
 * either applies the policy at once or asks the user to confirm. The three confirm-dialog
 * listeners each hold this connection and reach the activity through it. buildPolicyDialogText
 * composes that dialog's title and message, listing accounts whose isSpecialType is false when a
 * policy flag is set.
 */
package com.htc.android.mail.easclient;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.eassvc.pim.EasPimService;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.util.DialogUtil;

class PolicyServiceConnection
    implements ServiceConnection
{

    final EASPolicyConfirmDialog dialog;

    @Override
    public void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        if (EASPolicyConfirmDialog.DEBUG)
            EasLog.info("EASPolicyConfirmDialog", "onServiceConnected");
        // A finishing activity is left alone: syncService stays unset and no waiting thread is
        // woken.
        if (dialog.isFinishing())
        {
            EasLog.info("EASPolicyConfirmDialog", "onServiceConnected: isFinishing true");
            return;
        }
        dialog.syncService = EasPimService.EasPimServiceStub.asInterface(ibinder);
        // notifyAll must be called while holding this object's monitor. Threads blocked in wait on
        // this connection resume only after syncService has been stored.
        synchronized (this)
        {
            notifyAll();
        }
        // When resultReceived is already set on the activity, the method stops here, after storing
        // the service and waking waiters.
        if (dialog.resultReceived)
            return;
        boolean flag = dialog.isNeedConfirmedDenyNoneEASAccount();
        // Applies the policy without asking when execPolicy is set, or when the account version is
        // not 1 and shouldApplyPolicy returns false. For example, version 2 with shouldApplyPolicy
        // false goes straight to execPolicy2. Version 1 reaches the dialog unless execPolicy is
        // set, and for version 1 shouldApplyPolicy is never called.
        if (dialog.account.version != 1 && !dialog.shouldApplyPolicy(flag) || dialog.execPolicy)
        {
            dialog.execPolicy2();
            return;
        }
        if (EASPolicyConfirmDialog.DEBUG)
            EasLog.info("EASPolicyConfirmDialog", "show confirm dialog");
        ConfirmPositiveListener dialogclicklistener1 = new ConfirmPositiveListener(this);
        ConfirmNegativeListener dialogclicklistener2 = new ConfirmNegativeListener(this);
        ConfirmCancelListener dialogcancellistener = new ConfirmCancelListener(this);
        Bundle bundle = new Bundle();
        boolean flag2;
        boolean flag3;
        // flag2 holds when the deny flag is set and either onlyShowConfirm is on or device admin
        // is inactive. flag3 is the deny flag without flag2, so at most one of them is true.
        // Example: deny flag true, onlyShowConfirm false and admin active give flag2 false and
        // flag3 true.
        if ((flag && dialog.onlyShowConfirm) || (flag && !dialog.isDeviceAdminActive()))
            flag2 = true;
        else
            flag2 = false;
        if (flag && !flag2)
            flag3 = true;
        else
            flag3 = false;
        String as[] = buildPolicyDialogText(flag2, flag3);
        bundle.putString("title", as[0]);
        bundle.putString("message", as[1]);
        // flag3 selects dialog id 2024, otherwise 2025. Both get the same title, message and
        // listeners.
        if (flag3)
            DialogUtil.showDialogFragment(dialog.getFragmentManager(), 2024, bundle, null, dialogclicklistener1, dialogclicklistener2, dialogcancellistener);
        else
            DialogUtil.showDialogFragment(dialog.getFragmentManager(), 2025, bundle, null, dialogclicklistener1, dialogclicklistener2, dialogcancellistener);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentname)
    {
        if (EASPolicyConfirmDialog.DEBUG)
            EasLog.info("EASPolicyConfirmDialog", "onServiceDisconnected");
        // Only the reference is cleared here; no waiting thread is notified.
        dialog.syncService = null;
    }

    /**
     * Returns {title, message}, defaulting to the attention title and the enforce-policy body.
     * Those defaults are kept when syncService is null or both flags are false. Otherwise the
     * message lists each account whose isSpecialType is false as <name>, after a lead sentence
     * chosen by flag. The title is also chosen by flag.
     */
    private String[] buildPolicyDialogText(boolean flag, boolean flag1)
    {
        String as[] = {
            dialog.getString(com.htc.android.mail.R.string.dlg_title_attention),
            dialog.getString(com.htc.android.mail.R.string.dlg_body_enforce_policy)
        };
        if (dialog.syncService == null)
        {
            EasLog.error("EASPolicyConfirmDialog", "appendAccount: mService is null");
        } else
        if (flag || flag1)
        {
            StringBuilder stringbuilder = new StringBuilder();
            AccountPool accountpool = AccountPool.AccountPoolInstance.getPool(dialog.context);
            if (accountpool != null)
            {
                Account aaccount[] = accountpool.getAccounts(dialog.context);
                if (aaccount != null)
                {
                    for (Account account : aaccount)
                    {
                        if (!account.isSpecialType())
                        {
                            // The first listed account follows the lead text. Each later one is
                            // preceded by ';' and a line break, so accounts A and B give: lead,
                            // newline, <A>;, newline, <B>.
                            if (stringbuilder.length() == 0)
                            {
                                if (flag)
                                    stringbuilder.append(dialog.getString(com.htc.android.mail.R.string.dlg_body_policy_delete_non_eas_accounts));
                                else
                                    stringbuilder.append(dialog.getString(com.htc.android.mail.R.string.dlg_body_policy_delete_non_eas_accounts_now));
                                stringbuilder.append(System.lineSeparator()).append("<").append(account.getName()).append(">");
                            } else
                            {
                                stringbuilder.append(";").append(System.lineSeparator()).append("<").append(account.getName()).append(">");
                            }
                        }
                    }
                }
            }
            if (flag)
                as[0] = dialog.getString(com.htc.android.mail.R.string.dlg_title_administrator_policy);
            else
                as[0] = dialog.getString(com.htc.android.mail.R.string.dlg_title_administrator_policy_changed);
            // With flag set and at least one account listed, a confirm-delete sentence is
            // appended. When no account was listed, the message is only the non_eas_accounts_now
            // text. With flag1 and accounts listed, nothing more is added.
            if (flag && stringbuilder.length() > 0)
                stringbuilder.append(System.lineSeparator()).append(dialog.getString(com.htc.android.mail.R.string.dlg_body_policy_confirm_delete_non_eas_accounts));
            else
            if (stringbuilder.length() == 0)
                stringbuilder.append(dialog.getString(com.htc.android.mail.R.string.dlg_body_policy_non_eas_accounts_now));
            as[1] = stringbuilder.toString();
        }
        return as;
    }

    PolicyServiceConnection(EASPolicyConfirmDialog easpolicyconfirmdialog)
    {
        dialog = easpolicyconfirmdialog;
    }
}
