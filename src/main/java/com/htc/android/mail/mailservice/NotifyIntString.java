/*
 * Broadcast action that replays one onItemText event, passing the id, index and text captured at
 * construction to each listener in that order.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

class NotifyIntString implements ControllerBinder.BroadcastAction {
    final ControllerBinder.ControllerListenerStub owner;
    final long id;
    final int index;
    /**
     * A null text is stored and passed on as it is.
     */
    final String text;
    NotifyIntString(ControllerBinder.ControllerListenerStub owner,final long id,final int index,final String text){
        this.owner = owner;
        this.id = id;
        this.index= index;
        this.text = text;
    }
    @Override
    public void invoke(IEmailServiceCallback listener) throws RemoteException {
        listener.onItemText(this.id,this.index,this.text);
    }
}
