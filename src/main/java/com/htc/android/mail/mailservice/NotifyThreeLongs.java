/*
 * Broadcast action that replays one onTripleUpdated event from listenerStub.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

class NotifyThreeLongs implements ControllerBinder.BroadcastAction {
    final ControllerBinder.ControllerListenerStub owner;
    final long id;
    final long pair;
    final long triple;
    NotifyThreeLongs(ControllerBinder.ControllerListenerStub owner,final long id,final long pairId,final long tripleId){
        this.owner = owner;
        this.id = id;
        // The constructor's pairId and tripleId land in pair and triple and return as
        // onTripleUpdated's second and third arguments.
        this.pair = pairId;
        this.triple = tripleId;
    }
    @Override
    public void invoke(IEmailServiceCallback listener) throws RemoteException {
        listener.onTripleUpdated(this.id, this.pair, this.triple);
    }
}
