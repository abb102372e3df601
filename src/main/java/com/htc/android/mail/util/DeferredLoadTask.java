/*
 * Captures the arguments for one MailOperation.fetchWholeMail call when constructed and passes
 * them on unchanged when run, so the fetch can be handed to a thread or handler and run later. The
 * reference is weak, so its target may be cleared by then.
 */
package com.htc.android.mail.util;

import android.content.Context;

import com.htc.android.mail.Request;

import java.lang.ref.WeakReference;

/**
 * Runnable that fetches the whole mail through MailOperation.
 */
class DeferredLoadTask implements Runnable {
    final ReadScreenUtil.MessageData messageData;
    final Context context;
    final Request request;
    final WeakReference reference;
    final ICaller callback;

    DeferredLoadTask(ReadScreenUtil.MessageData messageData, Context context, Request request, WeakReference reference,
            ICaller callback ) {
        this.messageData = messageData;
        this.context = context;
        this.request = request;
        this.reference = reference;
        this.callback = callback;
    }

    @Override
    public void run() {
        MailOperation.fetchWholeMail( context, request, messageData, reference, callback );
    }
}
