/*
 * Broadcast action that ControllerBroadcaster.notifyRequestMessagesCount creates and sends to
 * remoteListeners. It replays onRequestMessagesCount with the id, request, message array and
 * total.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

import com.htc.android.mail.MailMessage;
import com.htc.android.mail.Request;

class NotifyRequestMessages implements ControllerBinder.BroadcastAction {
    final ControllerBinder.ControllerBroadcaster owner;
    final long id;
    final Request request;
    final MailMessage[] list;
    /**
     * Holds the constructor's count argument, which the broadcaster fills from its total
     * parameter.
     */
    final int count;

    NotifyRequestMessages(ControllerBinder.ControllerBroadcaster owner,final long id,final Request request,final MailMessage[] list,final int count){
        this.owner = owner;
        this.id = id;
        this.request = request;
        this.list = list;
        this.count = count;
    }
    @Override
    public void invoke(IEmailServiceCallback listener) throws RemoteException {
        listener.onRequestMessagesCount(this.id, this.request, this.list, this.count);
    }
}
