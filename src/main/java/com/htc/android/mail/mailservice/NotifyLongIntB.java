/*
 * Broadcast action that replays one onItemReset event with an id and one int captured at
 * construction.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

class NotifyLongIntB implements ControllerBinder.BroadcastAction {
    final ControllerBinder.ControllerListenerStub owner;
    final long id;
    /**
     * Holds the constructor's oldState argument, which is passed back as onItemReset's second
     * argument.
     */
    final int index;
    NotifyLongIntB(ControllerBinder.ControllerListenerStub owner,final long id,final int oldState){
        this.owner = owner;
        this.id = id;
        this.index = oldState;
    }
    @Override
    public void invoke(IEmailServiceCallback listener) throws RemoteException {
        listener.onItemReset(this.id,this.index);
    }
}
