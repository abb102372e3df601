package com.htc.android.mail.easclient;

import android.content.DialogInterface;
import android.os.Message;

/**
 * Sends the cancel message if one was given; a null message makes clicking do nothing.
 */
final class SendMessageClickListener
    implements android.content.DialogInterface.OnClickListener
{

    final Message message;

    @Override
    public void onClick(DialogInterface dialoginterface, int i)
    {
        if (message != null)
            message.sendToTarget();
    }

    SendMessageClickListener(Message message1)
    {
        message = message1;
    }
}
