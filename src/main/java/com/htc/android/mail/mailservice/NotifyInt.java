/*
 * Broadcast action that calls setState on each listener with the state captured at construction;
 * listenerStub.setState creates one per call.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

class NotifyInt implements ControllerBinder.BroadcastAction {
    final ControllerBinder.ControllerListenerStub owner;
    final int state;
    NotifyInt(ControllerBinder.ControllerListenerStub owner,final int newstate){
        this.owner = owner;
        this.state = newstate;
    }
    @Override
    public void invoke(IEmailServiceCallback listener) throws RemoteException {
        listener.setState(this.state);
    }
}
