/*
 * Broadcast action that replays one onItemFlag event with the id, index, text and boolean captured
 * at construction.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

class NotifyAccountEvent implements ControllerBinder.BroadcastAction {
    final ControllerBinder.ControllerListenerStub owner;
    final long id;
    final int index;
    final String text;
    /**
     * Holds the constructor's msg argument, which is passed as onItemFlag's fourth argument.
     */
    final boolean flag;
    NotifyAccountEvent(ControllerBinder.ControllerListenerStub owner, final long id,final int index,final String text,final boolean msg){

        this.owner = owner;
        this.id = id;
        this.index = index;
        this.text = text;
        this.flag = msg;
    }
    @Override
    public void invoke(IEmailServiceCallback listener) throws RemoteException {
        listener.onItemFlag(this.id,this.index,this.text,this.flag);
    }
}
