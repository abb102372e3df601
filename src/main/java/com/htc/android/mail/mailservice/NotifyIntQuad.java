/*
 * Broadcast action that replays one onItemCount event; the id and the three ints keep their
 * constructor order.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

class NotifyIntQuad implements ControllerBinder.BroadcastAction {
    final ControllerBinder.ControllerListenerStub owner;
    final long id;
    /**
     * listenerStub.onItemCount fills count, max and unreadCount from its oldState, folder and
     * unread arguments, in that order.
     */
    final int count;
    final int max;
    final int unreadCount;
    NotifyIntQuad(ControllerBinder.ControllerListenerStub owner,final long id,final int count,final int max,final int unreadCount){
        this.owner = owner;
        this.id = id;
        this.count = count;
        this.max = max;
        this.unreadCount = unreadCount;
    }
    @Override
    public void invoke(IEmailServiceCallback listener) throws RemoteException {
        listener.onItemCount(this.id,this.count,this.max,this.unreadCount);
    }
}
