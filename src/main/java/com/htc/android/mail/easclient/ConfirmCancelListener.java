/*
 * When the policy confirmation dialog is cancelled, calls userCancel2 on the activity reached
 * through the owning service connection.
 */
package com.htc.android.mail.easclient;

import android.content.DialogInterface;

class ConfirmCancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    final PolicyServiceConnection holder;

    @Override
    public void onCancel(DialogInterface dialoginterface)
    {
        holder.dialog.userCancel2();
    }

    ConfirmCancelListener(PolicyServiceConnection policyserviceconnection)
    {
        holder = policyserviceconnection;
    }
}
