package com.htc.android.mail.util;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;

import com.htc.android.mail.MailUtils;

import java.lang.ref.WeakReference;

/**
 * Background check that shows a toast when not all of the mail is present; the id passed in is the
 * mail's id.
 */
final class RemainMailCheckTask implements Runnable {
    final Context context;
    final long accountId;
    final WeakReference handlerRef;
    RemainMailCheckTask(Context context, long id, WeakReference hanlder) {
        this.context = context;
        this.accountId = id;
        this.handlerRef = hanlder;
    }
    
    @Override
    public void run() {
        ContentResolver resolver = context.getContentResolver();
        boolean remain = MailUtils.hasRemainMail(resolver, accountId);
        // The toast is posted to the handler because a toast must be shown on a thread with a
        // looper.
        if (!remain) {
            Handler toastHandler = ((Handler) handlerRef.get());
            // If the handler is already collected the warning is skipped.
            if (null != toastHandler) {
                toastHandler.post(new RemainMailReplyToast(this));                
            }
        }
    }
}
