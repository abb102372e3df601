/*
 * Handles the Continue button of the unknown-certificate warning. It records, for the given
 * account id, that the certificate check was passed, then delivers the caller's message to its
 * Handler.
 */
package com.htc.android.mail.easclient;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Message;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.eassvc.util.EasCommonUtil;
import com.htc.android.mail.eassvc.util.EasLog;

final class ContinueClickListener
    implements android.content.DialogInterface.OnClickListener
{

    final Message message;
    final Activity activity;
    final long accountId;

    @Override
    public void onClick(DialogInterface dialoginterface, int i)
    {
        // A null message, or one with no target Handler, cannot be sent. In that case the click
        // only logs, and the certificate flag is also left unset.
        if (message == null || message.getTarget() == null)
        {
            if (DebugFlags.debugLog)
                EasLog.info("CertificateUtil", "continue message invalid");
        } else
        {
            // A failure to store the flag is only printed, so the continue message is still sent.
            try
            {
                EasCommonUtil.setPassCertificateExists(activity, accountId, true);
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
            message.sendToTarget();
        }
    }

    ContinueClickListener(Message message1, Activity activity1, long l)
    {
        message = message1;
        activity = activity1;
        accountId = l;
    }
}
