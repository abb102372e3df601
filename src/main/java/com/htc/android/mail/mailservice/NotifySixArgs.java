/*
 * Broadcast action that replays one onTripleDetail event from listenerStub.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

class NotifySixArgs implements ControllerBinder.BroadcastAction {
    final ControllerBinder.ControllerListenerStub owner;

    final long id;
    final long pair;
    final long triple;
    final int roomId;
    final int length;
    final String text;

    /**
     * Stores the six values as given. invoke passes them back in constructor order, so id, pair,
     * triple, roomId, length and text line up with onTripleDetail's parameters as listenerStub
     * received them.
     */
    NotifySixArgs(ControllerBinder.ControllerListenerStub owner,final long id,final long pair,final long triple,final int roomId,final int length,final String text){
        this.owner = owner;
        this.id = id;
        this.pair = pair;
        this.triple = triple;
        this.roomId = roomId;
        this.length = length;
        this.text = text;
    }
    @Override
    public void invoke(IEmailServiceCallback listener) throws RemoteException {
        listener.onTripleDetail(this.id, this.pair, this.triple, this.roomId, this.length, this.text);
    }
}
