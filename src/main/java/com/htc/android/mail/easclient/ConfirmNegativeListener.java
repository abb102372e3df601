/*
 * Negative-button handler for the policy confirmation dialog. It takes the same path as
 * cancelling, calling userCancel2 on the connection's activity.
 */
package com.htc.android.mail.easclient;

import android.content.DialogInterface;

class ConfirmNegativeListener
    implements android.content.DialogInterface.OnClickListener
{

    final PolicyServiceConnection holder;

    @Override
    public void onClick(DialogInterface dialoginterface, int i)
    {
        holder.dialog.userCancel2();
    }

    ConfirmNegativeListener(PolicyServiceConnection policyserviceconnection)
    {
        holder = policyserviceconnection;
    }
}
