/*
 * Broadcast action that calls onPairRemoved on each listener with the id and pair value captured
 * when listenerStub.onPairRemoved created it.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

class NotifyLongPairB implements ControllerBinder.BroadcastAction {
    final ControllerBinder.ControllerListenerStub owner;
    final long id;
    final long pair;
    NotifyLongPairB(ControllerBinder.ControllerListenerStub owner,final long id, final long pair){
        this.owner = owner;
        this.id = id;
        this.pair = pair;
    }
    @Override
    public void invoke(IEmailServiceCallback listener) throws RemoteException {
        listener.onPairRemoved(this.id,this.pair);
    }
}
