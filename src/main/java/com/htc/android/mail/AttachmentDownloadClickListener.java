/*
 * Dialog click handler that, whatever button was pressed, asks the shared MailCommon to download
 * the attachment whose button view mCurAttach holds.
 */
package com.htc.android.mail;

import android.content.DialogInterface;

class AttachmentDownloadClickListener implements DialogInterface.OnClickListener
{
    final MailCommon mailCommon;

    AttachmentDownloadClickListener(MailCommon mailcommon)
    {
        mailCommon = mailcommon;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton)
    {
        mailCommon.downloadAttachment(mailCommon.mCurAttach.BtnView);
    }
}
