/*
 * Broadcast action that calls onPairCounted on each listener with the id, pair value and count
 * captured when listenerStub.onPairCounted created it, in that order.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

class NotifyLongPairInt implements ControllerBinder.BroadcastAction {
    final ControllerBinder.ControllerListenerStub owner;
    final long id;
    final long pair;
    final int num;

    NotifyLongPairInt(ControllerBinder.ControllerListenerStub owner,final long id,final long pair,final int num){

        this.owner = owner;
        this.id = id;
        this.pair = pair;
        this.num = num;
    }
    @Override
    public void invoke(IEmailServiceCallback listener) throws RemoteException {
        listener.onPairCounted(this.id,this.pair,this.num);
    }
}
