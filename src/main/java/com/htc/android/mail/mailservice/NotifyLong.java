/*
 * Broadcast action that calls onComplete on each listener with the one id captured at
 * construction; listenerStub.onComplete creates it.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

class NotifyLong implements ControllerBinder.BroadcastAction {
    final ControllerBinder.ControllerListenerStub owner;
    final long id;
    NotifyLong(ControllerBinder.ControllerListenerStub owner,final long id){
        this.owner = owner;
        this.id = id;
    }
    @Override
    public void invoke(IEmailServiceCallback listener) throws RemoteException {
        listener.onComplete(this.id);
    }
}
