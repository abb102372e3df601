/*
 * Broadcast action that ControllerBroadcaster.notifyRequestMessagesDone creates and sends to
 * remoteListeners. It replays onRequestMessagesDone with the id, request and message array.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

import com.htc.android.mail.MailMessage;
import com.htc.android.mail.Request;

class NotifyRequestMessagesC implements ControllerBinder.BroadcastAction {
    final ControllerBinder.ControllerBroadcaster owner;
    final long id;
    final Request request;
    final MailMessage[] list;

    /**
     * The request and array are stored by reference and handed to every listener unchanged.
     */
    NotifyRequestMessagesC(ControllerBinder.ControllerBroadcaster owner,final long id,final Request request,final MailMessage[] list){
        this.owner = owner;
        this.id = id;
        this.request = request;
        this.list = list;
    }
    @Override
    public void invoke(IEmailServiceCallback listener) throws RemoteException {
        listener.onRequestMessagesDone(this.id, this.request, this.list);
    }
}
