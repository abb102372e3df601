/*
 * Broadcast action that replays one onPairTextSize event. The id, pair value, text and size are
 * captured when listenerStub.onPairTextSize runs and passed to each listener in that order.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

class NotifyLongLongStringLong implements ControllerBinder.BroadcastAction {
    final ControllerBinder.ControllerListenerStub owner;
    final long id;
    final long pair;
    final String text;
    final long size;
    NotifyLongLongStringLong(ControllerBinder.ControllerListenerStub owner,final long id,final long pair,final String text,final long size){
        this.owner = owner;
        this.id = id;
        this.pair = pair;
        this.text = text;
        this.size = size;
    }
    @Override
    public void invoke(IEmailServiceCallback listener) throws RemoteException {
        listener.onPairTextSize(this.id,this.pair,this.text,this.size);
    }
}
