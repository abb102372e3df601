/*
 * Shows the unknown-certificate warning as dialog id 2025, with warning title, certificate message
 * and a Continue button. Continue records a passed certificate for the given account and sends the
 * first message. The second listener sends the second message.
 */
package com.htc.android.mail.easclient;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.util.DialogUtil;

public class SslCertificateDialog
{

    private static final boolean debugEnabled = DebugFlags.debugEnabled;

    public SslCertificateDialog()
    {
    }

    /**
     * Either message may be null. A null continue message only logs when clicked; a null second
     * message makes its button do nothing. The dialog is attached to the given activity's
     * FragmentManager.
     */
    public static void showSslCertificateDialog(Activity activity, long l, Message message, Message message1)
    {
        ContinueClickListener continueclicklistener = new ContinueClickListener(message, activity, l);
        SendMessageClickListener sendmessageclicklistener = new SendMessageClickListener(message1);
        Bundle bundle = new Bundle();
        bundle.putString("title", activity.getString(com.htc.android.mail.R.string.common_st_warning));
        bundle.putString("message", activity.getString(com.htc.android.mail.R.string.ssl_certificate_unknown));
        bundle.putString("POSITIVE_BUTTON_TEXT", activity.getString(com.htc.android.mail.R.string.ssl_continue));
        DialogUtil.showDialogFragment(activity.getFragmentManager(), 2025, bundle, null, continueclicklistener, sendmessageclicklistener);
    }
}
