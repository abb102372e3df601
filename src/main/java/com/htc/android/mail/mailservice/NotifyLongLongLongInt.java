/*
 * Broadcast action that replays one onTripleStatus event from listenerStub. Its three longs and a
 * status int are captured at construction and passed to each listener in the order the stub
 * received them.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

class NotifyLongLongLongInt implements ControllerBinder.BroadcastAction {
    final ControllerBinder.ControllerListenerStub owner;
    final long id;
    final long pair;
    final long triple;
    final int status;
    NotifyLongLongLongInt(ControllerBinder.ControllerListenerStub owner,final long id,final long pair,final long triple,final int status){
        this.owner = owner;
        this.id = id;
        this.pair = pair;
        this.triple = triple;
        this.status = status;
    }
    @Override
    public void invoke(IEmailServiceCallback listener) throws RemoteException {
        listener.onTripleStatus(this.id, this.pair, this.triple, this.status);
    }
}
