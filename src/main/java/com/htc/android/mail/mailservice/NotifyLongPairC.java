/*
 * Broadcast action that calls onPairCleared on each listener with the id and pair value captured
 * when listenerStub.onPairCleared created it.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

class NotifyLongPairC implements ControllerBinder.BroadcastAction {
    final ControllerBinder.ControllerListenerStub owner;
    final long id;
    final long pair;
    NotifyLongPairC(ControllerBinder.ControllerListenerStub owner,final long id,final long pair){
        this.owner = owner;
        this.id = id;
        this.pair = pair;
    }
    @Override
    public void invoke(IEmailServiceCallback listener) throws RemoteException {
        listener.onPairCleared(this.id,this.pair);
    }
}
