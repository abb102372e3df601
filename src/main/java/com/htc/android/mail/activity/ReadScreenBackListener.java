/*
 * Handles the up button of ReadScreenDetailActivity. When the screen was opened from an attachment
 * notification, it builds a VIEW intent for the message's thread in ReadThreadActivity and carries
 * the message id, account id and search flag across before finishing. Otherwise it just finishes.
 */
package com.htc.android.mail.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.provider.MailProviderContract;

class ReadScreenBackListener
    implements android.view.View.OnClickListener
{

    final ReadScreenDetailActivity activity;

    ReadScreenBackListener(ReadScreenDetailActivity activity1)
    {
        activity = activity1;
    }

    public void onClick(View v)
    {
        if(DebugFlags.debugLog)
            Logger.log("ReadScreenDetailActivity", "press BackUp>");
        Intent intent = activity.getIntent();
        if(intent.getBooleanExtra("fromAttachNotification", false))
        {
            // Missing extras default to -1, so the thread URI would end in -1 if the intent
            // carried no message id.
            long mId = intent.getLongExtra("messageId", -1L);
            long accountID = intent.getLongExtra("accountID", -1L);
            boolean fromSearchSvrMailView = intent.getBooleanExtra("FromSearchSvrMailView", false);
            Uri uri = Uri.withAppendedPath(MailProviderContract.messages, Long.toString(mId));
            Intent viewThreadIntent = new Intent("android.intent.action.VIEW", uri);
            // An existing ReadThreadActivity above the stack is reused.
            viewThreadIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            viewThreadIntent.setClass(activity.getApplicationContext(), ReadThreadActivity.class);
            viewThreadIntent.putExtra("accountID", accountID);
            viewThreadIntent.putExtra("messageId", mId);
            viewThreadIntent.putExtra("FromSearchSvrMailView", fromSearchSvrMailView);
            // The notification flag is set again so it travels on to ReadThreadActivity.
            viewThreadIntent.putExtra("fromAttachNotification", true);
            activity.startActivity(viewThreadIntent);
            // Finishing after startActivity removes the detail screen, so back from the thread
            // does not return to it.
            activity.finish();
        } else
        {
            activity.finish();
        }
    }
}
