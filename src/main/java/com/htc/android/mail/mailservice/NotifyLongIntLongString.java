/*
 * Broadcast action that replays one onItemInfo event. listenerStub.onItemInfo creates it, and each
 * listener receives id, index, otherId and text in the same order the stub received them.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

class NotifyLongIntLongString implements ControllerBinder.BroadcastAction {
    final ControllerBinder.ControllerListenerStub owner;

    final long id;
    final int index;
    final long otherId;
    final String text;

    NotifyLongIntLongString(ControllerBinder.ControllerListenerStub owner,final long id,final int index,final long otherId,final String text){
        this.owner = owner;
        this.id = id;
        this.index = index;
        this.otherId = otherId;
        this.text = text;
    }
    @Override
    public void invoke(IEmailServiceCallback listener) throws RemoteException {
        listener.onItemInfo(this.id,this.index,this.otherId,this.text);
    }
}
