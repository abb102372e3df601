/*
 * Checks a mail on a background thread and reports the result as a toast posted to a weakly held
 * Handler. If MailUtils.hasRemainMail is false it posts RemainMailToast; otherwise, when
 * hasValidAttachment is false and the account does not forward with attachments, it posts
 * WrongAttachToast. Each toast runnable reads the context back from this task, and no toast
 * appears once the Handler has been collected.
 */
package com.htc.android.mail.util;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;

import com.htc.android.mail.Account;
import com.htc.android.mail.MailUtils;

import java.lang.ref.WeakReference;

final class AttachmentCheckTask implements Runnable {
    final Context context;
    final long accountId;
    final WeakReference handlerRef;
    final Account account;
    
    AttachmentCheckTask(Context context, long id, WeakReference hanlder, Account account) {
        this.context = context;
        this.accountId = id;
        this.handlerRef = hanlder;
        this.account = account;
    }
    
    @Override
    public void run() {
        ContentResolver resolver = context.getContentResolver();
        // accountId holds whatever id the caller passes; MailOperation.startAttachmentCheck passes
        // the message id here.
        boolean remain = MailUtils.hasRemainMail(resolver, accountId);
        if (!remain) {
            Handler toastHandler = ((Handler)handlerRef.get());
            if (null != toastHandler) {
                toastHandler.post(new RemainMailToast(this));                
            }
        } else {
            if (!MailUtils.hasValidAttachment(resolver, accountId) && !account.isForwardWithAttach()) {
                Handler toastHandler = ((Handler)handlerRef.get());
                if (null != toastHandler) {
                    toastHandler.post(new WrongAttachToast(this));                
                }
            }
        }
    }

}
