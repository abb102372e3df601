/*
 * Positive-button handler for the policy confirmation dialog. It does not act directly: it posts
 * message 1 to the activity's handler, so the follow-up runs from that handler's queue instead of
 * inside the click.
 */
package com.htc.android.mail.easclient;

import android.content.DialogInterface;
import android.os.Message;

class ConfirmPositiveListener
    implements android.content.DialogInterface.OnClickListener
{

    final PolicyServiceConnection holder;

    @Override
    public void onClick(DialogInterface dialoginterface, int i)
    {
        Message message = new Message();
        message.what = 1;
        holder.dialog.handler.sendMessage(message);
    }

    ConfirmPositiveListener(PolicyServiceConnection policyserviceconnection)
    {
        holder = policyserviceconnection;
    }
}
