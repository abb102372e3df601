/*
 * Broadcast action that replays one onPairText event. listenerStub.onPairText creates it, and each
 * listener gets the id, pair value and text exactly as the stub received them.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

class NotifyLongLongString implements ControllerBinder.BroadcastAction {
    final ControllerBinder.ControllerListenerStub owner;
    final long id;
    final long pair;
    final String text;
    NotifyLongLongString(ControllerBinder.ControllerListenerStub owner,final long id,final long pair,final String text){
        this.owner = owner;
        this.id = id;
        this.pair = pair;
        this.text = text;
    }
    @Override
    public void invoke(IEmailServiceCallback listener) throws RemoteException {
        listener.onPairText(this.id,this.pair,this.text);
    }
}
