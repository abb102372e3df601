/*
 * Sends the sendable messages in one account's outbox on a background thread. Outbox messages with
 * retryCount zero are not sent and cause a single send-error notification; messages whose id
 * appears among the values of the undownloaded-forwards map are held back; the rest go to
 * owner.sendMail. Afterwards onItemReset goes to the listener stub when nothing was held back,
 * otherwise the whole forward map is queued for attachment download and its status checked.
 */
package com.htc.android.mail.mailservice;

import android.util.Log;

import com.htc.android.mail.Account;
import com.htc.android.mail.Logger;
import com.htc.android.mail.MailMessage;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.SendErrorNotification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/* package */ class SendAllMailTask implements Runnable {
    final ControllerService2 owner;
    final Account account;

    SendAllMailTask(ControllerService2 owner, Account account) {
        super();
        this.owner = owner;
        this.account = account;
    }

    @Override
    public void run() {
        // A larger value means lower priority on Android, so sending runs behind interactive work.
        android.os.Process.setThreadPriority(10);
        Log.i("EmailServiceController", "enter sendAllMail");
        ArrayList pendingForwards = null;
        // Its values are compared with outbox message ids below; a null map holds nothing back.
        HashMap<Long, Long> forwardMap = MailMessage.getUndownloadForwards(this.owner.context,
                this.account.getAccountId(), -1L);
        ArrayList outboxMessages = MailMessage.getOutboxMessages(this.owner.context, this.account);
        if (MailSettings.debugLog) {
            Logger.debug("EmailServiceController", "outboxMessages >" + outboxMessages);
        }
        int hasFailedMessage = 0;
        boolean hasUndownloadedForwards = false;
        if (outboxMessages != null && outboxMessages.size() > 0) {
            if (MailSettings.debugLog) {
                Logger.debug("EmailServiceController", "size >" + outboxMessages.size());
            }
            Iterator iterator = outboxMessages.iterator();
            while (iterator.hasNext()) {
                MailMessage message = (MailMessage) iterator.next();
                // Example: ids 11, 12, 13 with retryCount 0, 2, 1 and 13 among the map's values:
                // 11 flags failure, 12 is sent, 13 is held, so the error notification shows and
                // attachment queueing runs instead of onItemReset.
                if (message.retryCount != 0) {
                    // Messages forwarding a not yet downloaded original are held back
                    if ((forwardMap == null) || (!forwardMap.containsValue(message.id))) {
                        this.owner.sendMail(message);
                    } else {
                        if (pendingForwards == null) {
                            pendingForwards = new ArrayList();
                        }

                        pendingForwards.add(message);
                        hasUndownloadedForwards = true;
                    }
                } else {
                    hasFailedMessage = 1;
                }
            }
        }

        if (hasFailedMessage != 0) {
            SendErrorNotification.showSendErrorService(this.owner.context, this.account.getAccountId());
        }
        if (MailSettings.debugLog) {
            Logger.debug("EmailServiceController", "have undownload forwards >" + hasUndownloadedForwards);
        }
        // A null or empty outbox also ends here, reporting onItemReset with no send attempted.
        if (!hasUndownloadedForwards) {
            ControllerBinder.listenerStub.onItemReset(this.account.getAccountId(), 1284);
        } else {
            // The held forwards go out through sendMailNow once their originals are downloaded.
            AttachmentDownloadService.addForwardAttachmentsToQueue(this.owner.context, forwardMap);
            AttachmentDownloadService.checkDownloadForwardStatus(this.owner.context, this.account.getAccountId());
        }
        return;
    }
}
