/*
 * Handles a dialog button press by building an Attachment.DownloadAttachTask from the state held
 * in host.mOwner, starting it, and then telling the owner's callback that a download was
 * triggered.
 */
package com.htc.android.mail.accountsettings;

import android.content.DialogInterface;

import com.htc.android.mail.Attachment;
import com.htc.android.mail.RequestController;

class ConfirmClickListener implements DialogInterface.OnClickListener {
  final DialogCallback host;
  final long tagId;
  ConfirmClickListener(DialogCallback host,long tagId) {
    this.host = host;
    this.tagId = tagId;
  }

      /**
       * The button index w is never read, so every button that reaches this listener starts the
       * download.
       */
      public void onClick(DialogInterface dialin, int w) {
          // tagId is a long narrowed with (int), so a value above Integer.MAX_VALUE wraps around.
          Attachment.DownloadAttachTask task = new Attachment.DownloadAttachTask(
              host.mOwner.context,
              host.mOwner.messageId, (int)tagId,
              host.mOwner.account, host.mOwner.attachList,
              host.mOwner.handlerRef, RequestController.getInstance(host.mOwner.context),
              host.mOwner.callbackHelper);
          task.execute();
          host.mOwner.callback.onAttachDownloadTriggered();
     }
}
